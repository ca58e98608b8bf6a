/*
 * Passes a type 34 request from the VX600 to the app's UI listener and the app's answer back,
 * including requests that span block boundaries.
 */
package com.solralio.vmf.api;

import static com.solralio.standin.Vx600StandIn.der;
import static com.solralio.standin.Vx600StandIn.fromDer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.solralio.standin.Vx600StandIn;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

public class UIRequestTest extends Vx600TestBase {
    private final LinkedBlockingQueue<byte[]> requests = new LinkedBlockingQueue<>();

    @Before
    public void listen() {
        // Each request's text is queued in arrival order for the assertions.
        VMF.setUIReqListener(requests::add);
    }

    private static Vx600StandIn.Msg uiRequest(byte[] text) {
        return new Vx600StandIn.Msg(1, APP_ID, 140, 34, 1, der(text));
    }

    @Test
    public void aRequestReachesTheAppAndItsAnswerTheRequester() throws Exception {
        // Before connecting there is nowhere to answer, so -8.
        assertEquals(-8, VMF.sendUIResponseData("OK".getBytes()));
        connect();

        vx600.send(1, uiRequest("AMOUNT?".getBytes()));
        assertArrayEquals("AMOUNT?".getBytes(), requests.poll(5, TimeUnit.SECONDS));

        // Null data, and the three-argument form with 100 and APP_ID, are refused with -4.
        assertEquals(-4, VMF.sendUIResponseData(null));
        assertEquals(-4, VMF.sendUIResponseData(100, APP_ID, "OK".getBytes()));
        assertEquals(0, VMF.sendUIResponseData("OK".getBytes()));
        // The answer goes out on channel 1 as type 34, instruction 1, from the app to 140.
        Vx600StandIn.Msg response = vx600.await(m -> m.channel == 1, 5000);
        assertNotNull(response);
        assertEquals(34, response.type);
        assertEquals(1, response.instruction);
        assertEquals(140, response.dest);
        assertEquals(APP_ID, response.src);
        List<Object> values = fromDer(response.data);
        // Its DER values are 2, then the answer bytes.
        assertEquals(2, values.get(0));
        assertArrayEquals("OK".getBytes(), (byte[]) values.get(1));
    }

    @Test
    public void requestsSplitAcrossBlocksArriveWholeAndInOrder() throws Exception {
        connect();
        byte[][] texts = new byte[3][];
        for (int i = 0; i < texts.length; i++) {
            // Each text is 400 copies of one letter, so a mixed-up or merged request fails the
            // comparison.
            texts[i] = new byte[400];
            Arrays.fill(texts[i], (byte) ('a' + i));
        }
        // 3 x 412 bytes: the first block holds two requests and the start of the third
        vx600.send(1, uiRequest(texts[0]), uiRequest(texts[1]), uiRequest(texts[2]));

        // The queue must yield the three texts in the order sent, each whole.
        for (byte[] text : texts) {
            assertArrayEquals(text, requests.poll(5, TimeUnit.SECONDS));
        }
    }
}
