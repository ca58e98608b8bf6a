/*
 * Stand-in for the CODEC ASN.1 library, which Maven Central does not serve. Only the members that
 * VMF's Encoder and Decoder call are here; the DER work is handed to BouncyCastle.
 */
package codec.asn1;

public class ASN1Exception extends Exception {
    public ASN1Exception(String message) {
        super(message);
    }
}
