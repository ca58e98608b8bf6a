/*
 * Frames Bluetooth traffic for two link channels, command and remote, on top of a VxBTProtocol
 * instance. Outgoing messages get an 8-byte header and go to the protocol. The protocol sends its
 * blocks back out through writeData, where each block gets a "=2" prefix and every '=' is doubled.
 * Incoming bytes build up in the inherited readBuffer. processIncomingMessage strips the markers,
 * unescapes each data run and feeds it to the protocol with receiveBlock, then extractMessages
 * passes each finished message on each channel to the listener.
 */
package com.solralio.vmf;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

class VxBTClient extends BTClient {

    /**
     * extractMessages casts the inherited dataReceiverListener to this type, so any listener set
     * on this client must implement it.
     */
    interface CommandDataReceiverListener extends BTDataReceiverListener {
        void onReceived(int vmfChannel, Message message);
    }

    /**
     * Offset in the current read where data starts, once any leading marker has been consumed.
     */
    private int indexFrom;
    private int destChannel;
    /**
     * Channel byte from the latest "=2".."=6" marker; reads that start without a marker carry it
     * over.
     */
    private int lastMsgCh;
    private VxBTProtocol protocolStream;

    private final static String TAG = "VxBTClient";

    public VxBTClient () {
        protocolStream = new VxBTProtocol (this);
    }

    /**
     * Handles the buffered bytes one marker-bounded run at a time and recurses on the rest. For
     * example, "=2ab=3cd" consumes "=2", feeds "ab" and then reprocesses "=3cd". An empty
     * remainder ends the recursion at the length check.
     */
    @Override
    protected void processIncomingMessage(byte[] readBytes) {

        indexFrom = 0;
        destChannel = lastMsgCh;

        if (readBytes.length <= 0) return;


       // A lone '=' may be the first byte of a marker split across reads, so it is left in
       // readBuffer for the next read.
       if (readBytes[0] == '=' && readBytes.length == 1)
            return;

        if (readBytes[0] == '=' && readBytes.length > 1) {
            if (readBytes[1] >= '2' && readBytes[1] <= '6') {
                destChannel = readBytes[1];
                lastMsgCh = destChannel;
                indexFrom += 2;
            } else if (readBytes[1] == '=') {
                // escaped marker: the data itself starts here
            } else if (readBytes.length > 2) {
                // These control markers are three bytes long and carry no data; "=e7" is answered
                // with "=o2".
                if (readBytes[1] == 'e' && readBytes[2] >= '0' && readBytes[2] <= '7') {
                    if (readBytes[2] == '7') sendData("=o2");
                    indexFrom += 3;
                } else if (readBytes[1] == 'o' && readBytes[2] >= '2' && readBytes[2] <= '6') {
                    indexFrom += 3;
                } else if (readBytes[1] == 'c' && readBytes[2] >= '2' && readBytes[2] <= '6') {
                    indexFrom += 3;
                } else {
                    // Unknown marker: only the '=' is skipped, and the bytes after it are treated
                    // as data.
                    indexFrom += 1;
                    Log.d(TAG, "BT protocol error 1");
                }
            } else if (readBytes[1] == 'e' || readBytes[1] == 'o' || readBytes[1] == 'c') {
                // The marker's last byte is still to come; readBuffer keeps "=e", "=o" or "=c".
                return;
            } else {
                indexFrom += 1;
                Log.d(TAG, "BT protocol error 2");
            }
        }

        // The read held only a marker, so all of it is consumed.
        if (indexFrom >= readBytes.length) {
            readBuffer.reset();
            return;
        }

        // The run ends at the next unpaired '='; doubled '=' inside the run stay escaped until
        // removeMarker collapses them.
        int indx_to = findNextMarker(Arrays.copyOfRange(readBytes, indexFrom, readBytes.length));
        byte[] chunk_to_process = Arrays.copyOfRange(readBytes, indexFrom, indexFrom + indx_to);
        byte[] remaining_chunk = Arrays.copyOfRange(readBytes, indexFrom + indx_to, readBytes.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        removeMarker(chunk_to_process, out);

        protocolStream.receiveBlock(out.toByteArray());

        // Completed messages are drained from both channels after each block.
        extractMessages(Constants.VMF_PWM_LINK_CHANNELS.RMT_CHANNEL);
        extractMessages(Constants.VMF_PWM_LINK_CHANNELS.CMD_CHANNEL);

        // readBuffer is replaced by the unparsed remainder before the recursion, so a partial
        // marker at the end stays buffered.
        readBuffer.reset();
        readBuffer.write(remaining_chunk, 0, remaining_chunk.length);
        processIncomingMessage(readBuffer.toByteArray());
    }

    /**
     * Peeks at the channel's queued bytes and parses as many whole messages as fit. It notifies
     * the listener of each one and then reads (removes) that message's bytes from the queue. A
     * MessageIncomplete ends the drain and leaves the partial message queued for a later block.
     */
    protected void extractMessages (int link_channel) {
        int vmf_channel = Constants.VMF_CHANNELS.CMD_CHANNEL;
        if (link_channel == Constants.VMF_PWM_LINK_CHANNELS.RMT_CHANNEL) {
            vmf_channel = Constants.VMF_CHANNELS.RMT_CHANNEL;
        }
        int len = protocolStream.getDataSize(link_channel);
        while (len > 0) {
            // a message header takes 8 bytes
            if (len < Constants.VMF_HEADER_SIZE)
                return;
            byte[] rcvd_chunk = new byte[len];
            protocolStream.peek(link_channel, rcvd_chunk);
            int messageLength = 0;
            int indexFrom = 0;
            // Each message's raw length moves the offset forward, so the walk over the peeked copy
            // keeps step with what has been removed from the queue.
            while (Arrays.copyOfRange(rcvd_chunk, indexFrom, rcvd_chunk.length).length >= Constants.VMF_HEADER_SIZE) {
                try {
                    final Message incoming = new Message(Arrays.copyOfRange(rcvd_chunk, indexFrom, rcvd_chunk.length));
                    messageLength = incoming.getRawMessage().length;

                    if (dataReceiverListener != null)
                        ((CommandDataReceiverListener) dataReceiverListener).onReceived(vmf_channel, incoming);
                } catch (Message.MessageIncomplete e) {
                    return;
                }
                indexFrom += messageLength;
                byte[] chunk_to_delete = new byte[messageLength];
                protocolStream.read(link_channel, chunk_to_delete);
            }
            len = protocolStream.getDataSize(link_channel);
        }
    }

    public int writeCommandData (Message message) {
        return sendViaPwmLinkProtocol (message, Constants.VMF_PWM_LINK_CHANNELS.CMD_CHANNEL);
    }

    public int writeRemoteData (Message message) {
        return sendViaPwmLinkProtocol (message, Constants.VMF_PWM_LINK_CHANNELS.RMT_CHANNEL);
    }

    /**
     * Writes destination, source, type and instruction as one byte each, then the length as a
     * 4-byte big-endian int, then the data: the 8-byte header expected on receive. Returns 0 on
     * success. Returns VMF_FAIL when not connected or when the protocol write fails, and
     * VMF_INVALID_PARAM when the length is over 6144.
     */
    private int sendViaPwmLinkProtocol (Message message, int channel) {
        int retValue = 0;

        if ( !isConnected() ) {
            retValue = Constants.VMF_ERROR.VMF_FAIL;
            Log.w(TAG, "writeData: Bluetooth not connected yet!");
            return retValue;
        }


        if (message.getLength() > 6144 ) {
            retValue = Constants.VMF_ERROR.VMF_INVALID_PARAM;
            Log.w(TAG, String.format("writeData: User data exceeds %d bytes length!", Constants.VMF_MAX_BUFFER_SIZE));
            return retValue;
        }

        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // ByteArrayOutputStream.write(int) keeps only the low 8 bits of each of these four
            // values.
            out.write(message.getDestinationId());
            out.write(message.getSourceId());
            out.write(message.getType());
            out.write(message.getInstruction());
            out.write(ByteBuffer.allocate(4).putInt(message.getLength()).array());
            if (message.getData() != null) {
                out.write(message.getData());
            }
            if (!protocolStream.write(channel, out.toByteArray())) {
                retValue = Constants.VMF_ERROR.VMF_FAIL;
            }
            out.close();
        }
        catch (IOException e) {
            retValue = Constants.VMF_ERROR.VMF_FAIL;
            Log.e(TAG, "sendViaPwmLinkProtocol: Failed");
            e.printStackTrace();
            return retValue;
        }
        return retValue;
    }

    /**
     * Frames one protocol block for the link as "=2" followed by the data with each '=' doubled;
     * for example, "a=b" becomes "=2a==b". Returns 0, or VMF_FAIL on an IOException.
     */
    public int writeData (byte[] data) {
        int retValue = 0;

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(data);
            byte[] outData = out.toByteArray();
            out.reset();
            out.write("=2".getBytes());
            addMarker(outData, out);
            outData = out.toByteArray();
            sendData(outData);
            out.close();
        }
        catch (IOException e) {
            retValue = Constants.VMF_ERROR.VMF_FAIL;
            Log.e(TAG, "writeData: Send Failed");
            e.printStackTrace();
            return retValue;
        }

        return retValue;
    }

    /**
     * Inverse of removeMarker: every '=' is written twice.
     */
    private void addMarker (byte[] data, ByteArrayOutputStream out) {
        for (int i = 0 ; i < data.length; i++) {
            if (data[i] == '=') {
                out.write(data[i]);
            }
            out.write(data[i]);
        }
    }

    /**
     * Collapses each "==" pair into one '='; a lone '=' is copied unchanged.
     */
    private void removeMarker (byte[] data, ByteArrayOutputStream out) {
        for (int i = 0 ; i < data.length; i++) {
            out.write(data[i]);
            if (data[i] == '=') {
                if (i + 1 < data.length && data[i + 1] == '=') {
                    i++;
                }
            }
        }
    }

    /**
     * Returns the index of the first '=' that has no '=' right after it, or data.length if there
     * is none. For "ab==c=d" it returns 5. A '=' in the last position counts as a marker.
     */
    private int findNextMarker(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            if (data[i] == '=') {
                if (i + 1 < data.length && data[i + 1] == '=') {
                    i++;
                    continue;
                } else {
                    return i;
                }
            }
        }
        return data.length;
    }

    /**
     * Opens the command channel and then the remote one; if the command channel fails, the remote
     * one is not attempted.
     */
    public boolean openChannels () {
        boolean retValue = protocolStream.openChannel(Constants.VMF_PWM_LINK_CHANNELS.CMD_CHANNEL);
        retValue = retValue && protocolStream.openChannel(Constants.VMF_PWM_LINK_CHANNELS.RMT_CHANNEL);
        return retValue;
    }

    public void closeChannels () {
        protocolStream.closeChannel(Constants.VMF_PWM_LINK_CHANNELS.CMD_CHANNEL);
        protocolStream.closeChannel(Constants.VMF_PWM_LINK_CHANNELS.RMT_CHANNEL);
    }



}
