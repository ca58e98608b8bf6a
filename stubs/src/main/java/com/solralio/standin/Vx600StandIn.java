/*
 * Stand-in for the VX600 payment accessory (a device these machines can't have), on the Bluetooth
 * socket. It speaks the accessory's side of the wire, written from the wire format alone: the '='
 * framing, PWM link blocks with their CRCs, and VMF messages. It acknowledges what it receives,
 * records every message, answers through the caller's responder, and sends requests on its own.
 */
package com.solralio.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;

public class Vx600StandIn extends StandInPeer {
    private static final int SYNC = 0;
    private static final int ACK = 2;
    private static final int DATA = 4;
    private static final int HEADER = 10;
    private static final int MAX_PAYLOAD = 1002;
    /** An answer takes this long to come back, as over the air. */
    private static final long ANSWER_DELAY = 50;
    /** The time between two blocks of one send. */
    private static final long BLOCK_GAP = 20;

    /** A VMF message: destination, source, type, instruction and data, on a PWM link channel. */
    public static final class Msg {
        public final int channel;
        public final int dest;
        public final int src;
        public final int type;
        public final int instruction;
        public final byte[] data;

        public Msg(int channel, int dest, int src, int type, int instruction, byte[] data) {
            this.channel = channel;
            this.dest = dest;
            this.src = src;
            this.type = type;
            this.instruction = instruction;
            this.data = data;
        }

        byte[] toBytes() {
            return ByteBuffer.allocate(8 + data.length).put((byte) dest).put((byte) src).put((byte) type)
                    .put((byte) instruction).putInt(data.length).put(data).array();
        }
    }

    /** What the accessory answers to a message it received; the answers go out on link channel 0. */
    public interface Responder {
        List<Msg> answer(Msg received);
    }

    private final List<Msg> received = new ArrayList<>();
    private volatile Responder responder = message -> Collections.emptyList();

    // state of the connection's reader thread
    private boolean escape;
    private int skip;
    private final ByteArrayOutputStream link = new ByteArrayOutputStream();
    private final ByteArrayOutputStream[] channels = new ByteArrayOutputStream[32];
    private int lastSequenceIn = -1;
    private int sequenceOut;

    public void setResponder(Responder responder) {
        this.responder = responder;
    }

    /**
     * Sends messages on a link channel, joined and cut into blocks of at most 1002 bytes, one block
     * at a time as over the link.
     */
    public synchronized void send(int channel, Msg... messages) {
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (Msg message : messages) {
            joined.writeBytes(message.toBytes());
        }
        byte[] bytes = joined.toByteArray();
        for (int from = 0; from < bytes.length; from += MAX_PAYLOAD) {
            if (from > 0) {
                pause(BLOCK_GAP);
            }
            byte[] payload = Arrays.copyOfRange(bytes, from, Math.min(bytes.length, from + MAX_PAYLOAD));
            sendBlock(DATA, nextSequence(), channel, payload);
        }
    }

    /**
     * Sends a request of the accessory on link channel 1 and waits for the next message the app
     * sends on that channel; null if none came.
     */
    public Msg request(Msg request, long timeoutMillis) {
        int before = received().size();
        send(1, request);
        return await(m -> m.channel == 1 && received.indexOf(m) >= before, timeoutMillis);
    }

    /** DER encoding of ints and octet strings (byte arrays), one after another. */
    public static byte[] der(Object... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object value : values) {
            ASN1Primitive element = value instanceof Integer ? new ASN1Integer((Integer) value)
                    : new DEROctetString((byte[]) value);
            out.writeBytes(encoded(element));
        }
        return out.toByteArray();
    }

    /** The ints and octet strings (byte arrays) of DER-encoded data, in order. */
    public static List<Object> fromDer(byte[] data) {
        List<Object> values = new ArrayList<>();
        try (ASN1InputStream in = new ASN1InputStream(data)) {
            for (ASN1Primitive element = in.readObject(); element != null; element = in.readObject()) {
                values.add(element instanceof ASN1Integer ? (Object) ((ASN1Integer) element).intValueExact()
                        : ((ASN1OctetString) element).getOctets());
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("not DER: " + Arrays.toString(data), e);
        }
        return values;
    }

    private static byte[] encoded(ASN1Primitive element) {
        try {
            return element.getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The messages received so far, in order. */
    public List<Msg> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Waits up to timeoutMillis for a received message that matches; null if none came. */
    public Msg await(Predicate<Msg> match, long timeoutMillis) {
        return waitFor(received, () -> received.stream().filter(match).findFirst().orElse(null), timeoutMillis);
    }

    @Override
    public void attach(InputStream fromApp, OutputStream toApp) {
        escape = false;
        skip = 0;
        lastSequenceIn = -1;
        link.reset();
        for (int i = 0; i < channels.length; i++) {
            channels[i] = new ByteArrayOutputStream();
        }
        super.attach(fromApp, toApp);
        synchronized (this) {
            sendBlock(SYNC, nextSequence(), 0, new byte[0]);
        }
    }

    /** Drops the '=' markers, turns "==" back into '=' and hands the rest to the link layer. */
    @Override
    protected void received(byte[] bytes) {
        for (byte b : bytes) {
            if (skip > 0) {
                skip--;
            } else if (escape) {
                escape = false;
                if (b == '=') {
                    link.write(b);
                } else if (b == 'o' || b == 'e' || b == 'c') {
                    skip = 1;
                }
                // "=2".."=6": the data that follows is a link block
            } else if (b == '=') {
                escape = true;
            } else {
                link.write(b);
            }
        }
        readBlocks();
    }

    private void readBlocks() {
        byte[] in = link.toByteArray();
        int at = 0;
        while (in.length - at >= HEADER) {
            ByteBuffer header = ByteBuffer.wrap(in, at, HEADER);
            int magic = header.get() & 0xFF;
            int type = header.get();
            int sequence = header.get() & 0xFF;
            int channel = header.get() & 0xFF;
            int size = header.getShort() & 0xFFFF;
            int dataCrc = header.getShort() & 0xFFFF;
            int headerCrc = header.getShort() & 0xFFFF;
            if (magic != 0x16 || channel > 31 || size > MAX_PAYLOAD || crc(in, at, 8) != headerCrc) {
                at++; // not a block header: look for the next one
                continue;
            }
            if (in.length - at < HEADER + size) {
                break;
            }
            int data = at + HEADER;
            at = data + size;
            if (crc(in, data, size) != dataCrc) {
                continue; // corrupt: the app sends it again
            }
            if (type == SYNC) {
                sendBlock(ACK, sequence, channel, new byte[0]);
                lastSequenceIn = sequence;
            } else if (type == DATA) {
                sendBlock(ACK, sequence, channel, new byte[0]);
                if (sequence != lastSequenceIn) {
                    lastSequenceIn = sequence;
                    channels[channel].write(in, data, size);
                    readMessages(channel);
                }
            }
        }
        link.reset();
        link.write(in, at, in.length - at);
    }

    private void readMessages(int channel) {
        byte[] in = channels[channel].toByteArray();
        int at = 0;
        while (in.length - at >= 8) {
            ByteBuffer header = ByteBuffer.wrap(in, at, 8);
            int dest = header.get() & 0xFF;
            int src = header.get() & 0xFF;
            int type = header.get() & 0xFF;
            int instruction = header.get() & 0xFF;
            int size = header.getInt();
            if (in.length - at - 8 < size) {
                break;
            }
            Msg message = new Msg(channel, dest, src, type, instruction,
                    Arrays.copyOfRange(in, at + 8, at + 8 + size));
            at += 8 + size;
            synchronized (received) {
                received.add(message);
                received.notifyAll();
            }
            List<Msg> answers = responder.answer(message);
            if (answers != null && !answers.isEmpty()) {
                pause(ANSWER_DELAY);
                send(0, answers.toArray(new Msg[0]));
            }
        }
        channels[channel].reset();
        channels[channel].write(in, at, in.length - at);
    }

    private int nextSequence() {
        int sequence = sequenceOut;
        sequenceOut = (sequenceOut + 1) & 0xFF;
        return sequence;
    }

    /** Sends one link block as "=2" followed by the block with every '=' doubled. */
    private void sendBlock(int type, int sequence, int channel, byte[] payload) {
        ByteBuffer block = ByteBuffer.allocate(HEADER + payload.length);
        block.put((byte) 0x16).put((byte) type).put((byte) sequence).put((byte) channel)
                .putShort((short) payload.length).putShort((short) crc(payload, 0, payload.length));
        block.putShort((short) crc(block.array(), 0, 8)).put(payload);

        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write('=');
        frame.write('2');
        for (byte b : block.array()) {
            if (b == '=') {
                frame.write(b);
            }
            frame.write(b);
        }
        send(frame.toByteArray());
    }

    /** CRC-16, polynomial 0x8408 reflected, initial value 0. */
    static int crc(byte[] bytes, int from, int length) {
        int crc = 0;
        for (int i = from; i < from + length; i++) {
            crc ^= bytes[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
            }
        }
        return crc;
    }
}
