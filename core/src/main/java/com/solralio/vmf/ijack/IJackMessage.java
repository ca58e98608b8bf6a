/*
 * Builds a message from framed blocks in one of two ways: by cutting an outgoing payload into at
 * most 15 blocks of at most 4095 data bytes, or by collecting received blocks one at a time.
 * getData joins the payload bytes of all blocks, and isComplete checks whether the last block ends
 * with ETX. The object is its own iterator, and currentBlockIndex is set only by next, so a single
 * instance can be walked once.
 */
package com.solralio.vmf.ijack;

import com.solralio.vmf.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class IJackMessage implements Iterator<IJackMessageBlock>, Iterable<IJackMessageBlock>{
	
	private static final String TAG = "IJackMessage";

	public static final int MAX_NUMBER_OF_BLOCKS = 15;
	/**
	 * The 4095 limit is the largest value the 12-bit length field of a block header can hold, and
	 * block numbers 0–14 fit the 4 bits above it.
	 */
	public static final int MAX_BLOCK_LENGTH = 4095;
	
	private List<IJackMessageBlock> blocks;
	private int currentBlockIndex;
	
	public IJackMessage(){
		blocks = new ArrayList<IJackMessageBlock>();
	}
	
	public void addBlock(IJackMessageBlock aBlock){
		// Adding a sixteenth block throws instead of growing past the limit.
		if(blocks.size() >= MAX_NUMBER_OF_BLOCKS){
			throw new RuntimeException("Max number of blocks reached.");
		}
		
		blocks.add(aBlock);
	}
	
	public IJackMessage(byte[] data){
		// For example, 10000 bytes gives ceil(2.44) = 3 blocks of 4095, 4095 and 1810 bytes; an
		// empty array gives zero blocks.
		int numberOfBlocks = (int) Math.ceil(data.length / (double) MAX_BLOCK_LENGTH);
		
		if(numberOfBlocks > MAX_NUMBER_OF_BLOCKS){
			throw new RuntimeException("Max number of blocks reached.");
		}
		
		blocks = new ArrayList<IJackMessageBlock>();
		byte blockNumber = 0;
		int from = 0;
		int to = Math.min(data.length, MAX_BLOCK_LENGTH);
		
		while(blockNumber < numberOfBlocks){
			byte[] dataBlock = Arrays.copyOfRange(data, from, to);
			
			try {
				// Only the final block gets the ETX terminator; earlier ones get ETB. If framing
				// throws an IOException, the error is logged and that block is left out.
				blocks.add(new IJackMessageBlock(dataBlock, blockNumber, blockNumber == numberOfBlocks - 1));
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
			}
			
			++blockNumber;
			from = to;
			to = Math.min(from + MAX_BLOCK_LENGTH, data.length);
		}
	}
	
	public boolean isComplete(){
		boolean isComplete = false;
		if(blocks.size() > 0){
			IJackMessageBlock block = blocks.get(blocks.size()-1);
			byte[] data = block.getData();
			// A framed block ends with its terminator followed by two CRC bytes, so ETX sits third
			// from the end.
			isComplete = data[data.length-3] == IJackMessageBlock.VMF_ETX;
		}
		return isComplete;
	}

	// Iterator methods.
	@Override
	public boolean hasNext(){
		if(currentBlockIndex < blocks.size()){
			return true;
		}
		
		return false;
	}

	@Override
	public IJackMessageBlock next() {
		IJackMessageBlock messageBlock = null;
		if(currentBlockIndex < blocks.size()){
			messageBlock = blocks.get(currentBlockIndex);
			++currentBlockIndex;
		}else{
			throw new NoSuchElementException();
		}
		
		return messageBlock;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
	

	// Collection methods.
	public IJackMessageBlock getCurrent() {
		IJackMessageBlock block = null;
		// This is the block most recently returned by next, or null before the first call to next.
		int index = currentBlockIndex - 1;
		if(index >= 0 && index < blocks.size()){
			block = blocks.get(index);
		}
		
		return block;
	}

	public void clear() {
		// currentBlockIndex is not reset here, so iteration after refilling starts from the old
		// position.
		blocks.clear();
	}

	public int getNumberOfBlocks() {
		return blocks.size();
	}

	public byte[] getData(){
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		
		for(IJackMessageBlock block : blocks){
			// Each block contributes only its payload, without the 4-byte header or the 3-byte
			// trailer.
			byte[] data = block.getInternalData();
			buffer.write(data, 0, data.length);
		}
		
		byte[] data = buffer.toByteArray();
		
		try {
			buffer.close();
		} catch (IOException e) {
			Log.d(TAG, e.getMessage());
		}
		
		return data;
	}

	@Override
	public Iterator<IJackMessageBlock> iterator() {
		// Returning this means every for-each loop shares the same cursor.
		return this;
	}
	
	/**
	 * Search if EMV callback request tag found in received payload
	 */
	public boolean isCallBackRequest()
	{
		byte[] data =getData();
		// A payload shorter than the two status bytes is no callback request.
		if (data.length < 2)
			return false;
		// Masking reads each byte as 0–255 so it compares against 0x91 or 0xff.
		int s1 = (data[0] & 0x0FF);
		int s2 = (data[1] & 0x0FF);
        boolean retValue = false;
        // The accepted byte pairs are 0x91 followed by 0x01, 0x02 or 0xff.
        if (s1 == CallbackRequestTag.EMV_CALLBACK_REQUEST_SW1 && (s2 == CallbackRequestTag.EMV_EXTERNAL_CARD_READER_REQUEST || s2 ==  CallbackRequestTag.EMV_TRACE_DATA_FOLLOWS_REQUEST || s2 == CallbackRequestTag.EMV_TRANSACTION_REQUEST)){
			retValue  = true;
		}
        return retValue;
	}
}
