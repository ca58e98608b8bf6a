/*
 * Sends AppLink data to a VX600 app and checks that the reply or the timeout reaches the listener,
 * which queues each call as a pair of data and timeout flag.
 */
package com.solralio.vmf.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solralio.standin.Vx600StandIn;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

public class AppLinkTest extends Vx600TestBase {
    private final LinkedBlockingQueue<Object[]> responses = new LinkedBlockingQueue<>();

    @Before
    public void listen() {
        VMF.setAppLinkListener((data, onTimeOut) -> responses.add(new Object[] {data, onTimeOut}));
    }

    @Test
    public void theVx600AppsAnswerReachesTheListener() throws Exception {
        // Only requests to destination 130 are answered, with type 1 and "pong".
        vx600.setResponder(request -> request.dest == 130
                ? List.of(answer(request, 1, "pong".getBytes())) : List.of());
        connect();

        assertEquals(0, VMF.vmfAppLinkSend(130, "ping".getBytes(), 3000));
        Vx600StandIn.Msg request = vx600.await(m -> m.dest == 130, 5000);
        assertNotNull(request);
        assertEquals(APP_ID, request.src);
        assertArrayEquals("ping".getBytes(), request.data);

        Object[] response = responses.poll(5, TimeUnit.SECONDS);
        assertNotNull(response);
        assertArrayEquals("pong".getBytes(), (byte[]) response[0]);
        assertFalse((Boolean) response[1]);
    }

    @Test
    public void oneRequestAtATimeUntilItTimesOut() throws Exception {
        connect();
        // Destination 100 and a 6001-byte payload are refused with -4 and leave nothing pending,
        // since the next send succeeds.
        assertEquals(-4, VMF.vmfAppLinkSend(100, "ping".getBytes(), 300));
        assertEquals(-4, VMF.vmfAppLinkSend(130, new byte[6001], 300));

        assertEquals(0, VMF.vmfAppLinkSend(130, "ping".getBytes(), 1500));
        // While the first request waits, another send and even a disconnect give -2, and the link
        // stays up.
        assertEquals(-2, VMF.vmfAppLinkSend(131, "ping".getBytes(), 1500));
        assertEquals(-2, VMF.vmfDisconnectVx600());
        assertTrue(VMF.isVx600Connected());

        // Nothing answers 130 here, so after the 1500 ms timeout the listener gets null data with
        // the flag true; the 5 s poll leaves room for it.
        Object[] response = responses.poll(5, TimeUnit.SECONDS);
        assertNotNull(response);
        assertNull(response[0]);
        assertTrue((Boolean) response[1]);
    }
}
