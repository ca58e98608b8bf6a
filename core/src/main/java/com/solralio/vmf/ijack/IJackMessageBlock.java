/*
 * Frames a chunk of payload as STX, 'A', two length bytes, the data, ETX or ETB, and a two-byte
 * CRC. A block can also wrap received raw bytes; it is complete when the decoded length plus 7
 * equals its size, and valid when its CRC checks.
 */
package com.solralio.vmf.ijack;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class IJackMessageBlock {
    /**
     * The 7 bytes are STX, 'A', two length bytes, the terminator and two CRC bytes.
     */
    public static final byte BLOCK_PROTOCOL_INFO_LENGTH = 7;
    public static final byte VMF_ENQ = 0x05;
    public static final byte VMF_ACK = 0x06;
    public static final byte VMF_NAK = 0x15;
    public static final byte VMF_EOT = 0x04;
    public static final byte VMF_STX = 0x02;
    public static final byte VMF_ETX = 0x03;
    public static final byte VMF_ETB = 0x17;
    public static final byte VMF_A = 0x41;
    
    private byte[] data;
    
    public IJackMessageBlock(byte[] iJackUserDataBlock, byte blockNumber, boolean isLast) throws IOException{
        ByteArrayOutputStream buffer;

        buffer = new ByteArrayOutputStream();

        buffer.write(VMF_STX);
        buffer.write(VMF_A);
        // The block number goes in the top 4 bits and the length in the low 12. For example, block
        // 1 with 1810 bytes gives 4096 + 1810 = 0x1712, which is written as 0x17 then 0x12,
        // because write keeps only the low 8 bits.
        int len = codeLengthBytes(blockNumber, iJackUserDataBlock.length);
        buffer.write(len >> 8);
        buffer.write(len);
        buffer.write(iJackUserDataBlock);
        
        if(isLast){
        	buffer.write(VMF_ETX);
        }else{
        	buffer.write(VMF_ETB);
        }

        // The CRC covers everything from STX through the terminator and is written high byte
        // first.
        int crc   = Utils.calculateCRC(buffer.toByteArray());
        buffer.write(crc >> 8);
        buffer.write(crc);
        data = buffer.toByteArray();
        
        buffer.close();
    }
    
    public IJackMessageBlock(byte[] block){
    	data = block;
    }
    
    public boolean isComplete(){
    	// For example, a length field of 0x1712 decodes to 1810, so the block is complete at
    	// exactly 1817 bytes.
    	if(data.length == getBlockLength() + BLOCK_PROTOCOL_INFO_LENGTH){
    		return true;
    	}
    	return false;
    }
    
    public boolean isValid(){
    	return Utils.checkCRC(data);
    }
    
    public int getBlockLength(){
    	int retValue = 0;
    	
    	// Arrays shorter than the 4-byte header report a length of 0.
    	if(data.length >= 4){
    		int msb = (data[2] & 0xff) << 8;
    		int lsb = data[3] & 0xff;
            retValue = decodeLength(msb + lsb);
    	}
    	return retValue;
    }
    
    public int decodeBlockNumber(){
    	if(data.length >= 3){
    		return (data[2] & 0xff)>>4;
    	}
    	return -1;
    }
    
    private int decodeLength(int blockAndLength){
        return blockAndLength & 0x0fff;
      }
    
    private int codeLengthBytes(int block, int length){
        return (block << 12) + length;
      }

	public byte[] getData() {
		return data;
	}
	
	public byte[] getInternalData(){
		// Dropping the first 4 and last 3 bytes leaves only the payload.
		return Arrays.copyOfRange(data, 4, data.length-3);
	}
}
