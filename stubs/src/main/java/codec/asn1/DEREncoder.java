/*
 * Stand-in for the CODEC ASN.1 library, which Maven Central does not serve. Only the members that
 * VMF's Encoder and Decoder call are here; the DER work is handed to BouncyCastle.
 */
package codec.asn1;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DEROctetString;

import java.io.IOException;
import java.io.OutputStream;

/** Writes DER elements to a stream, one after another. */
public class DEREncoder {
    private final OutputStream out;

    public DEREncoder(OutputStream out) {
        this.out = out;
    }

    public void writeInteger(ASN1Integer value) throws ASN1Exception, IOException {
        out.write(new org.bouncycastle.asn1.ASN1Integer(value.getBigInteger()).getEncoded(ASN1Encoding.DER));
    }

    public void writeOctetString(ASN1OctetString value) throws ASN1Exception, IOException {
        out.write(new DEROctetString(value.getByteArray()).getEncoded(ASN1Encoding.DER));
    }

    public void write(int b) throws IOException {
        out.write(b);
    }

    public void close() throws IOException {
        out.close();
    }
}
