/*
 * Implements a stop-and-wait block protocol that multiplexes up to 32 channels over a byte
 * transport. Subclasses supply the transport and a retransmit timer through send_msg, recv_msg,
 * startTimer and stopTimer. Outgoing bytes from write are cut into numbered blocks in outQueue,
 * and sendBlock transmits only the head of that queue, setting wait_for_ack. An ACK carrying the
 * head's sequence number removes the head and sends the next block. Incoming bytes collect in
 * inBuffer, which is realigned one byte at a time until a header validates. In-order DATA payloads
 * are appended to the per-channel lists in inQueue, which read and peek drain.
 */
package com.solralio.vmf.pwmlink;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

public abstract class PwmLinkProt {

    public static final String TAG = "PwmLinkProt";

    protected static final int MAX_MSG_SIZE = 1012;
    protected static final int MSG_HEADER_SIZE = 10;
    /**
     * 1012 - 10 = 1002 payload bytes per block.
     */
    protected static final int MAX_DATA_SIZE = (MAX_MSG_SIZE -MSG_HEADER_SIZE);

    /**
     * Block type codes; check_header rejects any type above DATA.
     */
    protected static final byte SYNC = 0;
    protected static final byte NEEDSYNC = 1;
    protected static final byte ACK = 2;
    protected static final byte NAK = 3;
    protected static final byte DATA = 4;
    /**
     * The head is the block in flight, or the next one to send; it leaves the queue only on a
     * matching ACK.
     */
    protected LinkedList<OutputBlock> outQueue = new LinkedList<OutputBlock>();

    //To store Received data
    protected static final int INQUEUE_SIZE = 32;
    /**
     * One byte list per channel index 0..31; the constructor fills all 32 so get(channel) never
     * goes out of range for a valid channel.
     */
    protected ArrayList<LinkedList<Byte>> inQueue = new ArrayList<LinkedList<Byte>>(INQUEUE_SIZE);
    protected LinkedList<Byte> inBuffer = new LinkedList<Byte>();

    protected Sequence out_sequence_number = new Sequence();
    protected Sequence in_sequence_number = new Sequence();

    /**
     * Set by sendBlock and cleared on ACK, NAK or NEEDSYNC; while it is set, write only queues
     * blocks.
     */
    protected boolean wait_for_ack;
    /**
     * Bit n is set while channel n is open.
     */
    protected long channel_mask = 0;

    /**
     * Used both to build outgoing blocks and to parse incoming bytes.
     */
    protected class OutputBlock {

        private static final byte MAGIC_HEADER = 0x16;

        /*
        Block layout:
        offset 0     magic (MAGIC_HEADER)
        offset 1     type
        offset 2     sequence number
        offset 3     channel
        offset 4-5   payload length
        offset 6-7   payload CRC (datacrc)
        offset 8-9   header CRC over offsets 0-7 (headercrc)
        offset 10..  payload
        */
        byte magic;
        byte type;
        Sequence seq_num = new Sequence();
        int channel;
        int datasize;
        int datacrc;
        int headercrc;
        byte[] data = new byte[MAX_DATA_SIZE];

        /**
         * Too short for a header leaves every field at its default. If the payload is not yet
         * fully present, the header fields are still parsed so receiveBlock can learn total_size,
         * and data keeps the preallocated array. The masks read the fields unsigned, e.g. length
         * bytes 0x03 0xEA give 1002.
         */
        OutputBlock(byte[] block) {
            if (block.length < MSG_HEADER_SIZE)
                return;
            ByteBuffer buffer = ByteBuffer.wrap(block);
            magic = buffer.get();
            type = buffer.get();
            seq_num.setByte(buffer.get());
            channel = buffer.get() & 0xFF;
            datasize = buffer.getShort() & 0xFFFF;
            datacrc = buffer.getShort() & 0xFFFF;
            headercrc = buffer.getShort() & 0xFFFF;

            if (block.length < MSG_HEADER_SIZE + datasize)
                return;
            data = Arrays.copyOfRange(block, MSG_HEADER_SIZE, MSG_HEADER_SIZE + datasize);
        }

        /**
         * CRC fields stay 0 until set_crc; data stays a zeroed MAX_DATA_SIZE array unless the
         * caller replaces it, as write does.
         */
        OutputBlock(byte _type, int sn, int chan, int size) {
            magic = MAGIC_HEADER;
            type = _type;
            seq_num.setInt(sn);
            channel = chan;
            datasize = size;
        }

        int header_size() {
            return MSG_HEADER_SIZE;
        }

        int data_size() {
            return datasize;
        }

        int total_size() {
            return header_size() + data_size();
        }

        /**
         * ByteBuffer writes the shorts big-endian; the header CRC covers the first 8 of these
         * bytes.
         */
        byte[] get_raw_header() {
            ByteBuffer block = ByteBuffer.allocate(MSG_HEADER_SIZE);
            block.put(magic);
            block.put(type);
            block.put(seq_num.getByte());
            block.put((byte) channel);
            block.putShort((short) datasize);
            block.putShort((short) datacrc);
            block.putShort((short) headercrc);
            return block.array();
        }

        byte[] get_raw_block() {
            byte[] block = new byte[header_size() + datasize];
            System.arraycopy(get_raw_header(), 0, block, 0, header_size());
            System.arraycopy(data, 0, block, header_size(), datasize);
            return block;
        }

        /**
         * Order matters: datacrc must be stored before the header CRC is computed, because offsets
         * 6-7 fall inside the header CRC range. For a block with size 0 the data CRC is taken over
         * zero bytes.
         */
        void set_crc() {
            int c = Crc.crc_ccitt(data, data_size(), 0);

            datacrc = c;

            c = Crc.crc_ccitt(get_raw_header(), MSG_HEADER_SIZE - 2, 0); // calculate crc of header exclude the header-crc field
            headercrc = c;
        }

        /**
         * Looks only at header fields, so it can run before the payload has arrived.
         */
        boolean check_header() {
            if ((magic & 0xFF) != MAGIC_HEADER) {
                Log.d(TAG, "magic != MAGIC_HEADER ");
                return false;
            }
            if (type > DATA) {
                Log.d(TAG, "type > DATA " + type);
                return false;
            }
            if (channel > 31) {
                Log.d(TAG, "channel > 31 " + channel);
                return false;
            }
            if (data_size() > MAX_DATA_SIZE) {
                Log.d(TAG, "(data_size() > MAX_DATA_SIZE " + data_size());
                return false;
            }
            int c = Crc.crc_ccitt(get_raw_header(), MSG_HEADER_SIZE - 2, 0); //calculate crc of header exclude the header-crc field
            return (headercrc == c);
        }

        boolean check_data() {
            int c = Crc.crc_ccitt(data, data_size(), 0);
            return (datacrc == c);
        }
    }

    public PwmLinkProt() {
        out_sequence_number.setInt(0);
        in_sequence_number.setInt(0);
        wait_for_ack = false;

        for (int i = 0; i < INQUEUE_SIZE; )
            inQueue.add(i++, new LinkedList<Byte>());
    }

    public boolean openChannel(int channel) {
        if (channel < 0 || channel > 31)
            return false;
        // An already open channel returns true without sending another SYNC.
        if ((channel_mask & (1L << channel)) > 0)
            return true;
        channel_mask |= (1L << channel);
        // first open channel: synchronise with the peer
        if (((channel_mask - 1) & channel_mask) == 0) {
            OutputBlock b = new OutputBlock(SYNC, out_sequence_number.postIncrement(), 0, 0);
            b.set_crc();
            outQueue.addLast(b);
            sendBlock();
        }
        return true;
    }

    public void closeChannel(int channel) {
        if (channel < 0 || channel > 31)
            return;
        // Drops bytes already received on this channel; blocks queued for sending on it stay in
        // outQueue.
        channel_mask &= (~(1L << channel));
        inQueue.get(channel).clear();
        return;
    }

    public boolean write(int channel, byte[] data) {
        if (channel < 0 || channel > 31 || (channel_mask & (1 << channel)) == 0)
            return false;
        if (data == null || data.length < 0)
            return false;
        if (data.length == 0)
            return true;
        int crntIndx = 0;

        // E.g. 2500 bytes become blocks of 1002, 1002 and 496 with consecutive sequence numbers.
        while (data.length > crntIndx) {
            int len = data.length - crntIndx;
            if (len > MAX_DATA_SIZE)
                len = MAX_DATA_SIZE;
            OutputBlock b = new OutputBlock(DATA, out_sequence_number.postIncrement(), channel, len);
            b.data = Arrays.copyOfRange(data, crntIndx, crntIndx + len);
            crntIndx += len;
            outQueue.addLast(b);
        }

        // A block already awaiting ACK keeps new ones queued; the ACK handler sends them in turn.
        if (!wait_for_ack)
            sendBlock();
        return true;
    }

    /**
     * Removes exactly the bytes peek copied, from the front of the channel's list.
     */
    public int read(int channel, byte[] data) {
        int l = peek(channel, data);
        if (l > 0) {
            inQueue.get(channel).subList(0, l).clear();
        }
        return l;
    }

    /**
     * Copies up to data.length bytes from the front without removing them; returns the count, 0
     * when nothing is queued, or -1 when rejected.
     */
    public int peek(int channel, byte[] data) {
        if (channel < 0 || data == null || (1 << channel & channel_mask) == 0)
            return -1;
        int maxlen = data.length;
        if (inQueue.get(channel).size() < maxlen)
            maxlen = inQueue.get(channel).size();
        int indx = 0;
        for (Byte b : inQueue.get(channel).subList(0, maxlen)) {
            data[indx++] = b;
        }
        return maxlen;
    }

    protected abstract void startTimer();

    protected abstract void stopTimer();

    protected abstract boolean send_msg(byte[] data);

    protected abstract int recv_msg(byte[] data);

    /**
     * Sends the head without removing it. The CRC is recomputed because NEEDSYNC handling may have
     * renumbered the block. With an empty queue, wait_for_ack is left unchanged.
     */
    public void sendBlock() {

        if (outQueue.isEmpty())
            return;
        OutputBlock ob = outQueue.getFirst();
        ob.set_crc();
        startTimer();
        wait_for_ack = true;
        send_msg(ob.get_raw_block());       //send data in Blocks
    }

    /**
     * Reads at most one message-sized chunk from the transport; a length of 0 or less means
     * nothing arrived.
     */
    public void receiveBlock() {
        byte b[] = new byte[MAX_MSG_SIZE];
        int len = recv_msg(b);
        if (len <= 0)
            return;
        receiveBlock(Arrays.copyOf(b, len));
    }

    /**
     * Appends the received bytes to the input buffer and processes every complete block in it.
     *
     * @param data received bytes
     */
    public void receiveBlock(byte data[]) {
        int len = data.length;
        int rcv_buf_Indx = 0;

        // The returns below happen only after all input is copied. While input remains, the buffer
        // was just filled to MAX_MSG_SIZE, which holds any block whose header validates.
        while (len > 0 || inBuffer.size() > 0) {
            if (len > 0) {
                int l = len;
                // E.g. a buffer of 1000 bytes with 50 new bytes takes 12 now and the rest on later
                // passes.
                if (l + inBuffer.size() > MAX_MSG_SIZE)
                    l = MAX_MSG_SIZE - inBuffer.size();
                for (int i = 0; i < l; i++) {
                    inBuffer.add(data[rcv_buf_Indx + i]);
                }
                rcv_buf_Indx = rcv_buf_Indx + l;
                len = len - l;
            }
            if (inBuffer.size() < MSG_HEADER_SIZE)
                return;
            // Copies the whole buffer so the parser sees the header and, if present, the payload.
            byte[] block = new byte[inBuffer.size()];
            int i = 0;
            for (Byte b : inBuffer) {
                block[i++] = b;
            }
            OutputBlock x = new OutputBlock(block);
            if (!x.check_header()) {
                // Slides the window one byte to hunt for the next magic byte.
                inBuffer.removeFirst();
                Log.d(TAG, "No valid header found: discard one byte and re-try:");
                continue;
            } else {
                if (inBuffer.size() < x.total_size())
                    return;
                // A corrupt block is dropped. Only DATA gets a NAK, sent directly rather than
                // queued so it does not wait behind outQueue.
                if (!x.check_data()) {
                    Log.d(TAG, "data is corrupt");
                    int sn = x.seq_num.getInt();
                    int chan = x.channel;
                    int l = x.total_size();
                    inBuffer.subList(0, l).clear();
                    if (x.type == DATA) {
                        OutputBlock b = new OutputBlock(NAK, sn, chan, 0);
                        b.set_crc();
                        send_msg(b.get_raw_block());
                    }
                    continue;
                }
                if (x.type == DATA) {
                    byte reply;
                    Log.d(TAG, "Received DATA");
                    // The expected number advances and the block is ACKed even when its channel is
                    // closed; the payload is kept only for open channels.
                    if (in_sequence_number.getInt() == x.seq_num.getInt()) {
                        in_sequence_number.postIncrement();
                        if ((1L << x.channel & channel_mask) > 0) {
                            int l = x.data_size();
                            int indx = 0;
                            while (l > indx) {
                                byte val = x.data[indx++];
                                inQueue.get(x.channel).add(val);
                            }
                        }
                        reply = ACK;
                    } else if (x.seq_num.getInt() == in_sequence_number.returnDecValue()) {
                        Log.d(TAG, "dublicate message");
                        reply = ACK;
                    } else {
                        // Any other number asks the sender to resynchronise.
                        reply = NEEDSYNC;
                    }
                    OutputBlock b = new OutputBlock(reply, x.seq_num.getInt(), x.channel, 0);
                    b.set_crc();
                    // The block is removed before the reply is sent; the reply echoes the received
                    // sequence number and channel.
                    inBuffer.subList(0, x.total_size()).clear();
                    send_msg(b.get_raw_block());
                } else
                {
                    byte type = x.type;
                    int sn = x.seq_num.getInt();
                    int chan = x.channel;
                    inBuffer.subList(0, x.total_size()).clear();
                    if (type == SYNC) {
                        Log.d(TAG, "Received SYNC");
                        // The SYNC consumes its own number, so the next expected value is sn + 1,
                        // wrapping at 255.
                        in_sequence_number.setIntAndInc(sn);
                        OutputBlock b = new OutputBlock(ACK, sn, chan, 0);
                        b.set_crc();
                        send_msg(b.get_raw_block());
                    } else if (type == ACK) {
                        // Only an ACK for the head block counts; stale or duplicate ACKs are
                        // ignored.
                        if (!outQueue.isEmpty() && outQueue.getFirst().seq_num.getInt() == sn) {
                            Log.d(TAG, "Received ACK");
                            outQueue.removeFirst();
                            stopTimer();
                            wait_for_ack = false;
                            sendBlock();
                        }
                    } else if (type == NAK) {
                        // A NAK resends the head whatever sequence number it carries.
                        Log.d(TAG, "Received NAK");
                        stopTimer();
                        wait_for_ack = false;
                        sendBlock();
                    } else if (type == NEEDSYNC) {
                        Log.d(TAG, "Received NEEDSYNC");
                        // resend everything after a SYNC, renumbering the queued blocks
                        OutputBlock b = new OutputBlock(SYNC, 0, 0, 0);
                        outQueue.addFirst(b);
                        for (OutputBlock o : outQueue) {
                            o.seq_num.setInt(out_sequence_number.postIncrement());
                        }
                        stopTimer();
                        wait_for_ack = false;
                        sendBlock();
                    }
                }
            }
        }
    }

    // Sequence Range: 0x00 to 0xFF
    class Sequence {
        /**
         * Wraps within 0..255 to fit the one-byte header field.
         */
        final int MAX_VALUE = 0xFF;
        final int MIN_VALUE = 0x0;
        int val;

        public void setByte(byte v) {
            val = v & 0xFF;

        }

        /**
         * A value outside the range is logged but still stored.
         */
        public void setInt(int v) {
            if ((v < MIN_VALUE || v > MAX_VALUE)) {
                Log.d(TAG, "ERROR: v<MIN_VALUE || v > MAX_VALUE");
            }
            val = v;
        }

        public int getInt() {
            return val;
        }

        public byte getByte() {
            return (byte) val;
        }

        /**
         * Wraps 255 to 0.
         */
        public int preIncrement() {
            if (val >= MAX_VALUE)
                val = MIN_VALUE;
            else
                val++;
            return val;
        }

        /**
         * Wraps 0 to 255.
         */
        public int preDecrement() {
            if (val <= MIN_VALUE)
                val = MAX_VALUE;
            else
                val--;
            return val;
        }

        public int postIncrement() {
            int ret_val = val;
            preIncrement();
            return ret_val;
        }

        public void setIntAndInc(int v) {
            setInt(v);
            preIncrement();
        }

        /**
         * Gives the predecessor without changing val, e.g. 0 gives 255.
         */
        public int returnDecValue() {
            Sequence tmp = new Sequence();
            tmp.setInt(val);
            tmp.preDecrement();
            return tmp.getInt();
        }


    }
}
