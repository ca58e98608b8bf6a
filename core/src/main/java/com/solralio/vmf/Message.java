/*
 * Holds one VMF frame: destination, source, class and instruction bytes, then a 4-byte big-endian
 * user-data length and the data. The parsing constructor reads these in order through nextIndex,
 * which throws MessageIncomplete as soon as the array runs out. It keeps a copy of exactly the
 * bytes one frame consumed as rawMessage, so a caller can tell where the next frame starts. The
 * six-argument constructor builds an outgoing message with no raw bytes.
 */
package com.solralio.vmf;

import java.nio.ByteBuffer;

class Message {
    /**
     * 1,048,576 bytes, which caps the allocation driven by the received length field.
     */
    static final int MAX_MESSAGE_SIZE = 1024 * 1024;

	private boolean header;
	private int destinationId;
	private int sourceId;
	private int type;
	private int instruction;

	private int length = 0;
	private byte[] data;

	private byte[] rawMessage;
	private int index; // Index into rawMessage, only used when parsing
						// an arriving message in the message constructor

	public Message() {
	}

	public Message(byte[] rawMessage) throws MessageIncomplete {

		// Anything shorter than the 8-byte header cannot hold a frame.
		if (Constants.VMF_HEADER_SIZE > rawMessage.length)
			throw new MessageIncomplete();

		this.rawMessage = rawMessage;
		// Starts at -1 because nextIndex pre-increments.
		index = -1;

		setDestinationId(rawMessage[nextIndex()] & 0xFF);
		setSourceId(rawMessage[nextIndex()] & 0xFF);
		setType(rawMessage[nextIndex()] & 0xFF);
		setInstruction(rawMessage[nextIndex()] & 0xFF);

		// The length comes after the four single-byte fields. For example, bytes 00 00 01 02 give
		// 258.
		setLength(getUserDataLength());
		// An oversized or negative length leaves data null and length 0, so only the header is kept.
		if (length > MAX_MESSAGE_SIZE || length < 0)
    	{
			Log.e("Message", "Error:Received Message class with field length > MAX_MESSAGE_SIZE. Length=" + length);
			setLength(0);
    	} else {
    		byte[] userData = new byte[length];

			// If rawMessage ends before the data does, nextIndex throws MessageIncomplete.
			for (int i = 0; i < userData.length && index < rawMessage.length; ++i) {
				userData[i] = rawMessage[nextIndex()];
			}
			setData(userData);
    	}

		if (length > rawMessage.length - Constants.VMF_HEADER_SIZE)
			throw new MessageIncomplete();

		// index+1 is the count of bytes consumed. A 3-byte payload leaves index at 10, so 11 bytes
		// are copied and any following frame is excluded.
		byte[] rawMsg = new byte[index + 1];
		System.arraycopy(rawMessage, 0, rawMsg, 0, index + 1);
		setRawMessage(rawMsg);
	}

	public static class MessageIncomplete extends Exception {}

	private int nextIndex() throws MessageIncomplete {
		++index;
		// Any read past the end means more bytes are needed.
		if (index >= rawMessage.length)
			throw new MessageIncomplete();
		return index;
	}

	public Message(final int destinationId, final int sourceId,
			final int type, final int instruction, final byte[] data, final boolean header) {
		this.destinationId = destinationId;
		this.sourceId = sourceId;
		this.type = type;
		this.instruction = instruction;
		this.data = data;
		this.header = header;
	}

	public int getDestinationId() {
		return destinationId;
	}

	public void setDestinationId(final int destinationId) {
		this.destinationId = destinationId;
	}

	public int getSourceId() {
		return sourceId;
	}

	public void setSourceId(final int sourceId) {
		this.sourceId = sourceId;
	}

	public int getType() {
		return type;
	}

	public void setType(final int type) {
		this.type = type;
	}

	public int getInstruction() {
		return instruction;
	}

	public void setInstruction(final int instruction) {
		this.instruction = instruction;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(final byte[] data) {
		this.data = data;
	}

	void setLength(int length) {
		this.length = length;
	}
	
	public int getLength() {
		// Messages built with the six-argument constructor never set length, so it is taken from
		// the data on first use.
		if (length == 0 && data != null)
			length = data.length;

		return length;
	}

	public boolean isHeader() {
		return header;
	}

	private void setRawMessage(byte[] rawMessage) {
		this.rawMessage = rawMessage;
	}

	 byte[] getRawMessage() {
		return rawMessage;
	}

	private int getUserDataLength() throws MessageIncomplete {
		// ByteBuffer defaults to big-endian, and getInt(0) reads from the start regardless of the
		// position left by the puts.
		ByteBuffer length = ByteBuffer.allocate(4);
		length.put(rawMessage[nextIndex()]);
		length.put(rawMessage[nextIndex()]);
		length.put(rawMessage[nextIndex()]);
		length.put(rawMessage[nextIndex()]);
		
		return length.getInt(0);
	}
}
