/*
 * Stand-in for the CODEC ASN.1 library, which Maven Central does not serve. Only the members that
 * VMF's Encoder and Decoder call are here; the DER work is handed to BouncyCastle.
 */
package codec.asn1;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/** Reads DER elements from a stream, one after another. */
public class DERDecoder {
    private final ASN1InputStream in;

    public DERDecoder(InputStream in) {
        this.in = new ASN1InputStream(in);
    }

    /**
     * Returns the next element as an {@link ASN1Integer} or an {@link codec.asn1.ASN1OctetString}.
     */
    public Object readType() throws ASN1Exception, IOException {
        ASN1Primitive element = in.readObject();
        if (element == null) {
            throw new EOFException("No more DER elements");
        }
        if (element instanceof org.bouncycastle.asn1.ASN1Integer) {
            return new ASN1Integer(((org.bouncycastle.asn1.ASN1Integer) element).getValue());
        }
        if (element instanceof ASN1OctetString) {
            return new codec.asn1.ASN1OctetString(((ASN1OctetString) element).getOctets());
        }
        throw new ASN1Exception("Unsupported DER element: " + element.getClass().getSimpleName());
    }

    public void close() throws IOException {
        in.close();
    }
}
