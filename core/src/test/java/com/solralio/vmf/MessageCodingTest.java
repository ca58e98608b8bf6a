/*
 * Round-trips integers and octet strings through Encoder and Decoder, and parses framed messages
 * whose eight-byte header holds destination, source, two further bytes and a four-byte length
 * ahead of the data.
 */
package com.solralio.vmf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The DER coding and the message framing that every VX600 request and reply goes through. */
@RunWith(RobolectricTestRunner.class)
public class MessageCodingTest {

    @Test
    public void intsAndOctetStringsComeBackInOrder() throws Exception {
        Encoder encoder = new Encoder();
        // Zero, a negative, a value needing two content bytes (300 is 0x01 0x2C in DER) and an
        // empty string cover the length cases; values must be read back in the order written.
        encoder.encode(0);
        encoder.encode(-2);
        encoder.encodeOctetString("world".getBytes());
        encoder.encode(300);
        encoder.encodeOctetString(new byte[0]);

        Decoder decoder = new Decoder(encoder.getEncodedData());
        assertEquals(0, decoder.getInt());
        assertEquals(-2, decoder.getInt());
        assertArrayEquals("world".getBytes(), decoder.getOctetString());
        assertEquals(300, decoder.getInt());
        assertArrayEquals(new byte[0], decoder.getOctetString());
    }

    @Test
    public void aBufferWithOneMessageAndPartOfTheNextParsesTheFirst() throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.write(new byte[] {5, (byte) 130, 1, 1, 0, 0, 0, 3, 'a', 'b', 'c'});
        buffer.write(new byte[] {5, (byte) 130, 1, 1, 0, 0, 0, 4, 'x'});
        byte[] bytes = buffer.toByteArray();

        Message first = new Message(bytes);
        assertEquals(5, first.getDestinationId());
        assertEquals(130, first.getSourceId());
        assertArrayEquals("abc".getBytes(), first.getData());
        // Eleven bytes: the eight header bytes plus three of data, so every byte after them
        // belongs to the next message.
        assertEquals(11, first.getRawMessage().length);

        byte[] rest = Arrays.copyOfRange(bytes, first.getRawMessage().length, bytes.length);
        // The second header announces four data bytes but only one follows, and five bytes do not
        // even fill a header, so both throw MessageIncomplete.
        assertThrows(Message.MessageIncomplete.class, () -> new Message(rest));
        assertThrows(Message.MessageIncomplete.class, () -> new Message(Arrays.copyOf(rest, 5)));

        // A length with its top bit set is not waited for: the message is the header alone.
        Message negativeLength = new Message(new byte[] {5, (byte) 130, 1, 1, (byte) 0x80, 0, 0, 0});
        assertEquals(8, negativeLength.getRawMessage().length);
    }
}
