/*
 * Computes a 16-bit checksum over a byte range using two 256-entry lookup tables, handling one
 * input byte per step with the running value held as two separate bytes. calculateCRC16 copies the
 * requested range and passes it with the fixed seed 0xFFFF to SVC_CRC_CCITT_L. That method splits
 * the seed into low and high bytes, runs the table loop in crc_calc2, and reassembles the two
 * bytes into an unsigned int from 0 to 0xFFFF. The tables are static and only read, so no state
 * carries over between calls.
 */
package com.solralio.vmf;

public class CRCHelper {
	 /**
	  * Indexed by the unsigned value of the mixed byte ch; the entry becomes the next second state
	  * byte c2.
	  */
	 private static final byte t1_1021r[] = {
		        0, 17, 35, 50, 70, 87, 101, 116,
		        -116, -99, -81, -66, -54, -37, -23, -8,
		        16, 1, 51, 34, 86, 71, 117, 100,
		        -100, -115, -65, -82, -38, -53, -7, -24,
		        33, 48, 2, 19, 103, 118, 68, 85,
		        -83, -68, -114, -97, -21, -6, -56, -39,
		        49, 32, 18, 3, 119, 102, 84, 69,
		        -67, -84, -98, -113, -5, -22, -40, -55,
		        66, 83, 97, 112, 4, 21, 39, 54,
		        -50, -33, -19, -4, -120, -103, -85, -70,
		        82, 67, 113, 96, 20, 5, 55, 38,
		        -34, -49, -3, -20, -104, -119, -69, -86,
		        99, 114, 64, 81, 37, 52, 6, 23,
		        -17, -2, -52, -35, -87, -72, -118, -101,
		        115, 98, 80, 65, 53, 36, 22, 7,
		        -1, -18, -36, -51, -71, -88, -102, -117,
		        -124, -107, -89, -74, -62, -45, -31, -16,
		        8, 25, 43, 58, 78, 95, 109, 124,
		        -108, -123, -73, -90, -46, -61, -15, -32,
		        24, 9, 59, 42, 94, 79, 125, 108,
		        -91, -76, -122, -105, -29, -14, -64, -47,
		        41, 56, 10, 27, 111, 126, 76, 93,
		        -75, -92, -106, -121, -13, -30, -48, -63,
		        57, 40, 26, 11, 127, 110, 92, 77,
		        -58, -41, -27, -12, -128, -111, -93, -78,
		        74, 91, 105, 120, 12, 29, 47, 62,
		        -42, -57, -11, -28, -112, -127, -77, -94,
		        90, 75, 121, 104, 28, 13, 63, 46,
		        -25, -10, -60, -43, -95, -80, -126, -109,
		        107, 122, 72, 89, 45, 60, 14, 31,
		        -9, -26, -44, -59, -79, -96, -110, -125,
		        123, 106, 88, 73, 61, 44, 30, 15
		    };

    /**
     * Indexed the same way as t1_1021r; the entry XORed with the old second state byte becomes the
     * next first state byte c1.
     */
    private static final byte t2_1021r[] = {
        0, -119, 18, -101, 36, -83, 54, -65,
        72, -63, 90, -45, 108, -27, 126, -9,
        -127, 8, -109, 26, -91, 44, -73, 62,
        -55, 64, -37, 82, -19, 100, -1, 118,
        2, -117, 16, -103, 38, -81, 52, -67,
        74, -61, 88, -47, 110, -25, 124, -11,
        -125, 10, -111, 24, -89, 46, -75, 60,
        -53, 66, -39, 80, -17, 102, -3, 116,
        4, -115, 22, -97, 32, -87, 50, -69,
        76, -59, 94, -41, 104, -31, 122, -13,
        -123, 12, -105, 30, -95, 40, -77, 58,
        -51, 68, -33, 86, -23, 96, -5, 114,
        6, -113, 20, -99, 34, -85, 48, -71,
        78, -57, 92, -43, 106, -29, 120, -15,
        -121, 14, -107, 28, -93, 42, -79, 56,
        -49, 70, -35, 84, -21, 98, -7, 112,
        8, -127, 26, -109, 44, -91, 62, -73,
        64, -55, 82, -37, 100, -19, 118, -1,
        -119, 0, -101, 18, -83, 36, -65, 54,
        -63, 72, -45, 90, -27, 108, -9, 126,
        10, -125, 24, -111, 46, -89, 60, -75,
        66, -53, 80, -39, 102, -17, 116, -3,
        -117, 2, -103, 16, -81, 38, -67, 52,
        -61, 74, -47, 88, -25, 110, -11, 124,
        12, -123, 30, -105, 40, -95, 58, -77,
        68, -51, 86, -33, 96, -23, 114, -5,
        -115, 4, -97, 22, -87, 32, -69, 50,
        -59, 76, -41, 94, -31, 104, -13, 122,
        14, -121, 28, -107, 42, -93, 56, -79,
        70, -49, 84, -35, 98, -21, 112, -7,
        -113, 6, -99, 20, -85, 34, -71, 48,
        -57, 78, -43, 92, -29, 106, -15, 120
    };
    
    
    /**
     * Updates crc in place over the first s bytes of buf, with crc[0] mixed into each input byte
     * and crc[1] feeding into it. Both bytes are XORed with adj on entry and again on exit.
     */
    private static void crc_calc2(byte buf[], int s, byte crc[], byte t1[], byte t2[], byte adj)
    {
    	byte c1 = (byte)(crc[0]^adj); 
    	byte c2 = (byte)(crc[1]^adj);
        for (int i = 0; i < s; i++)
        {
        	
            byte ch = (byte)(buf[i] ^ c1);
            // (ch+256)&0xff turns the signed byte into an index from 0 to 255, so ch = -1 gives
            // 255; c1 must be computed here while c2 still holds its old value.
            c1 = (byte)(t2[((ch)+256)&0xff] ^ c2);
            
            c2 = t1[(ch+256)&0xff];
        }
        crc[0] = (byte)(c1^adj);
        crc[1] = (byte)(c2^adj);
    }
    

	 private static int SVC_CRC_CCITT_L(byte buffer[], int sz, int seed) {
		 byte[] crc = new byte[2];
		 // The low seed byte goes in crc[0] and the high byte in crc[1], so seed 0xFFFF makes both
		 // -1.
		 crc[1]=(byte) (seed >> 8); crc[0]=(byte) (seed & 0xFF);
		 
		 // This XOR cancels crc_calc2's entry XOR with adj 0xFF, so the loop starts from the raw
		 // seed bytes; the matching XOR after the call cancels its exit XOR.
		 crc[0]^=0xFF;crc[1]^=0xFF;
		 
		 crc_calc2(buffer,sz,crc,CRCHelper.t1_1021r,CRCHelper.t2_1021r,(byte) 0xFF);

		 crc[0]^=0xFF;crc[1]^=0xFF;
		 	        
		 // Addition binds tighter than &, so each byte becomes unsigned before shifting; crc[1] =
		 // -1 with crc[0] = 0 gives 0xFF00.
		 return  ((crc[1]+256&0xFF) << 8) + (crc[0]+256&0xFF);
	    }
	
	 /**
	  * Covers the size bytes of bufIn from offset with seed 0xFFFF; size 0 returns 0xFFFF.
	  */
	 public static int calculateCRC16(byte[] bufIn, int offset, int size) {
		 
	        // copyOfRange pads with zeros when offset + size passes the array end, and throws if
	        // offset lies outside the array or size is negative.
	        return SVC_CRC_CCITT_L(java.util.Arrays.copyOfRange(bufIn, offset, offset + size), size, 0xFFFF);
	 }
	 
	 
}
