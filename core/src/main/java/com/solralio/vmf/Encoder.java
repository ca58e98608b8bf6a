/*
 * Builds a DER byte stream in memory. Each encode call appends one element, through DEREncoder, to
 * the same ByteArrayOutputStream, and getEncodedData returns a copy of everything written so far.
 * Failures are logged and reported as false instead of thrown.
 */
package com.solralio.vmf;

import codec.asn1.ASN1Exception;
import codec.asn1.ASN1Integer;
import codec.asn1.ASN1OctetString;
import codec.asn1.DEREncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class Encoder {
	private final String TAG = "Encoder";
	private ByteArrayOutputStream output = new ByteArrayOutputStream(); 
	private DEREncoder encoder = new DEREncoder(output);
	
	public Encoder() {
		
	}
	
	public boolean encode(int data) {
		boolean retValue = false;
		try {
			encoder.writeInteger(new ASN1Integer(data));
			retValue = true;
		} catch (ASN1Exception e) {
			Log.e(TAG, e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		}
		return retValue;
	}
	
	public boolean encodeOctetString(final byte byteStream[]) {
		boolean retValue = false;
		try {		
	        ASN1OctetString octetString = new ASN1OctetString(byteStream);
	        encoder.writeOctetString(octetString);
	        retValue = true;
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		return retValue;
    }
	
	public boolean encode(byte data) {
		boolean retValue = false;
		try {
			// Writes the single raw byte with no ASN.1 tag or length, unlike the other encode
			// methods.
			encoder.write(data);
			retValue = true;
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		}
		return retValue;
	}	
	
	
	public byte[] getEncodedData() {
		return output.toByteArray();
	}
	
	/**
	 * Closing a ByteArrayOutputStream has no effect, so getEncodedData still returns the bytes
	 * after close().
	 */
	public void close() {
		try {
			output.close();
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		}	
		try {
			encoder.close();
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		}
	}
}
