/*
 * Stand-in for the CODEC ASN.1 library, which Maven Central does not serve. Only the members that
 * VMF's Encoder and Decoder call are here; the DER work is handed to BouncyCastle.
 */
package codec.asn1;

import java.math.BigInteger;

public class ASN1Integer {
    private final BigInteger value;

    public ASN1Integer(int value) {
        this(BigInteger.valueOf(value));
    }

    ASN1Integer(BigInteger value) {
        this.value = value;
    }

    public BigInteger getBigInteger() {
        return value;
    }
}
