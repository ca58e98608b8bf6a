/*
 * Drives the barcode calls through the VX600: each call sends a request of ints to destination
 * 254, and the listener gets the answer minus its 12-byte header, or a timeout code when none
 * comes.
 */
package com.solralio.vmf.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.solralio.standin.Vx600StandIn;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

public class BarcodeTest extends Vx600TestBase {
    private static final byte[] CODE = "4006381333931".getBytes();
    private final LinkedBlockingQueue<byte[]> scans = new LinkedBlockingQueue<>();

    @Before
    public void listen() {
        VMF.setBarcodeListener(scans::add);
    }

    /** The scanner answers every request with its 12-byte header and, for a scan, the code read. */
    private void scannerAnswers() {
        vx600.setResponder(request -> {
            // Requests to other destinations, such as the registration, get no answer.
            if (request.dest != 254) {
                return List.of();
            }
            byte[] reply = new byte[12];
            // The second word of the request chooses the reply: 0 gets the code after the header,
            // anything else the header alone.
            if (ByteBuffer.wrap(request.data).getInt(4) == 0) {
                reply = ByteBuffer.allocate(12 + CODE.length).put(new byte[12]).put(CODE).array();
            }
            return List.of(answer(request, 2, reply));
        });
    }

    private static byte[] request(int... words) {
        // ByteBuffer writes big-endian, so request(0, 7) gives 00 00 00 00 00 00 00 07.
        ByteBuffer buffer = ByteBuffer.allocate(4 * words.length);
        for (int word : words) {
            buffer.putInt(word);
        }
        return buffer.array();
    }

    @Test
    public void aScanReachesTheListener() throws Exception {
        scannerAnswers();
        connect();

        assertEquals(0, VMF.vmfBarStartScan());
        Vx600StandIn.Msg sent = vx600.await(m -> m.dest == 254, 5000);
        assertNotNull(sent);
        assertEquals(APP_ID, sent.src);
        // A scan request is three zero words; its second word 0 earns the code in the reply.
        assertArrayEquals(request(0, 0, 0), sent.data);
        assertArrayEquals(CODE, scans.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void triggerModesAndSettingsAreCheckedBeforeSending() throws Exception {
        scannerAnswers();
        connect();

        assertEquals(0, VMF.vmfBarTriggerMode(1));
        assertNotNull(vx600.await(m -> m.dest == 254, 5000));
        // The trigger request's second word is 7, so only the bare header comes back and the
        // listener gets an empty array.
        assertArrayEquals(new byte[0], scans.poll(5, TimeUnit.SECONDS));
        // Mode 3 and setting 2 are refused with -4 and nothing is sent, which is why the trigger
        // and version requests are the last two received.
        assertEquals(-4, VMF.vmfBarTriggerMode(3));
        assertEquals(-4, VMF.vmfBarEnable1D2D(2));
        assertEquals(0, VMF.vmfBarGetVersion());
        assertNotNull(scans.poll(5, TimeUnit.SECONDS));

        List<Vx600StandIn.Msg> sent = vx600.received();
        int trigger = sent.size() - 2;
        assertArrayEquals(request(0, 7, 4, 1), sent.get(trigger).data);
        assertArrayEquals(request(0, 6, 0), sent.get(trigger + 1).data);
    }

    @Test
    public void withoutAnAnswerTheListenerGetsTheTimeoutCode() throws Exception {
        connect();

        assertEquals(0, VMF.vmfBarAbortScan());
        // With no responder nothing arrives in the first 1.5 s; the code {27, 22} follows within
        // the next 2 s.
        assertNull(scans.poll(1500, TimeUnit.MILLISECONDS));
        assertArrayEquals(new byte[] {27, 22}, scans.poll(2, TimeUnit.SECONDS));
    }

    @Test
    public void everyCallNeedsTheVx600() {
        // No connect here, so every call returns -8.
        assertEquals(-8, VMF.vmfBarStartScan());
        assertEquals(-8, VMF.vmfBarAbortScan());
        assertEquals(-8, VMF.vmfBarTriggerMode(0));
        assertEquals(-8, VMF.vmfBarResetFactoryDefaults());
        assertEquals(-8, VMF.vmfBarEnable1D2D(1));
        assertEquals(-8, VMF.vmfBarMessageFormat(1));
        assertEquals(-8, VMF.vmfBarGetVersion());
    }
}
