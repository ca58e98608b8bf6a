/*
 * Reads DER-encoded ASN.1 values back out of a byte array, one element per call, in the order an
 * Encoder wrote them. The caller must request INTEGER and OCTET STRING elements in exactly the
 * sender's sequence, because each read consumes the next element and casts it.
 */
package com.solralio.vmf;

import codec.asn1.ASN1Exception;
import codec.asn1.ASN1Integer;
import codec.asn1.ASN1OctetString;
import codec.asn1.DERDecoder;

import java.io.ByteArrayInputStream;
import java.io.IOException;

class Decoder {
	private final String TAG = "Decoder";
	private DERDecoder decoder;
	
	public Decoder(final byte[] encodedData) {
		ByteArrayInputStream inputData = new ByteArrayInputStream(encodedData);
		decoder = new DERDecoder(inputData);
	}
	
	public int getInt() throws ASN1Exception, IOException {	
		// Throws ClassCastException if the next element is not an INTEGER.
		ASN1Integer value = (ASN1Integer) decoder.readType();
		// intValue keeps only the low 32 bits of larger values.
		return value.getBigInteger().intValue();
	}
	
	public byte[] getOctetString() throws ASN1Exception, IOException {
		ASN1OctetString value = (ASN1OctetString) decoder.readType();
		return value.getByteArray();
	}
	
	public void close() {
		try {
			decoder.close();
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		}
    }
}
