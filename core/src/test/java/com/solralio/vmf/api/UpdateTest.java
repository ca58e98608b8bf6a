/*
 * Exercises the VX600 update flow: uploading the UPDATE.ZIP and UPDATE.ZIP.P7S assets to
 * destination 253, checking the VX600 version against UPDATE.VER, and installing. A responder
 * echoes each step's first byte plus '1', or '0' for 'A' chunks while failChunks is set; listener
 * events go into a queue, and the steps sent are read back from what the VX600 received.
 */
package com.solralio.vmf.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.solralio.standin.Vx600StandIn;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class UpdateTest extends Vx600TestBase {
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();

    private static byte[] asset(String name) throws Exception {
        // Reads a whole asset bundled with the app, such as UPDATE.ZIP.
        try (InputStream in = org.robolectric.RuntimeEnvironment.getApplication().getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    private String checkWith(String vx600Version) throws Exception {
        // The call returns -1 before the VX600 has answered; the result comes through the
        // listener.
        assertEquals(-1, VMF.vmfCheckForUpdateVx600(activity));
        Vx600StandIn.Msg query = vx600.await(m -> m.dest == 253 && "U".equals(new String(m.data)), 5000);
        assertNotNull(query);
        // The answer is "U1" followed by the version, sent on channel 0.
        vx600.send(0, answer(query, 1, ("U1" + vx600Version).getBytes()));
        return events.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void versionCheckUploadAndInstall() throws Exception {
        String available = new String(asset("UPDATE.VER"));
        VMF.setUpdateListener(new VMF.UpdateListener() {
            @Override
            public void onUpdateVersionAvailable(String connectedVersion, String availableVersion) {
                events.add(connectedVersion + " " + availableVersion);
            }

            @Override
            public void onUpdateComplete(boolean status) {
                events.add("complete " + status);
            }
        });
        AtomicBoolean failChunks = new AtomicBoolean(true);
        // 'U' queries get no automatic answer, since checkWith answers them by hand.
        vx600.setResponder(request -> request.dest == 253 && request.data[0] != 'U'
                ? List.of(answer(request, 1, new byte[] {request.data[0],
                        (byte) (failChunks.get() && request.data[0] == 'A' ? '0' : '1')})) : List.of());
        connect();

        assertTrue(VMF.vmfUploadUpdateToVX600(activity));
        // The first upload runs while 'A' replies carry '0'; its event is awaited before the
        // replies switch to '1'.
        assertEquals("complete true", events.poll(20, TimeUnit.SECONDS));
        failChunks.set(false);
        // Messages received so far belong to the first upload and are dropped from the steps
        // checked below.
        int before = vx600.received().size();

        assertEquals(available + " " + available, checkWith(available));
        // With equal versions the event carries the same text twice, and the check now returns 1.
        assertEquals(1, VMF.vmfCheckForUpdateVx600(activity));

        assertTrue(VMF.vmfUploadUpdateToVX600(activity));
        assertEquals("complete false", events.poll(20, TimeUnit.SECONDS));
        List<Vx600StandIn.Msg> steps = new ArrayList<>(vx600.received());
        steps.subList(0, before).clear();
        // Only the upload steps remain: no registration, no other destinations and no 'U' queries.
        steps.removeIf(m -> m.dest != 253 || m.data[0] == 'U');
        assertEquals("OF:UPDATE.ZIP", new String(steps.get(0).data));
        int close = indexOfClose(steps, 1);
        // The 'A' chunks between the open step and the first "C" must rebuild UPDATE.ZIP byte for
        // byte.
        assertArrayEquals(asset("UPDATE.ZIP"), chunks(steps, 1, close));
        assertEquals("OUPDATE.ZIP.P7S", new String(steps.get(close + 1).data));
        int end = indexOfClose(steps, close + 2);
        assertArrayEquals(asset("UPDATE.ZIP.P7S"), chunks(steps, close + 2, end));
        // The second "C" must be the last step, so nothing is sent after the signature file.
        assertEquals(steps.size() - 1, end);

        assertTrue(VMF.vmfInstallVx600Update());
        assertNotNull(vx600.await(m -> m.dest == 253 && "R".equals(new String(m.data)), 5000));

        String other = "VX600-03.09.99";
        // A different VX600 version makes the check return 2.
        assertEquals(other + " " + available, checkWith(other));
        assertEquals(2, VMF.vmfCheckForUpdateVx600(activity));
    }

    private static int indexOfClose(List<Vx600StandIn.Msg> steps, int from) {
        for (int i = from; i < steps.size(); i++) {
            if ("C".equals(new String(steps.get(i).data))) {
                return i;
            }
        }
        throw new AssertionError("no C after step " + from + " of " + steps.size());
    }

    /** Joins the 'A' chunks from..to, each at most 1024 bytes. */
    private static byte[] chunks(List<Vx600StandIn.Msg> steps, int from, int to) {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        for (Vx600StandIn.Msg chunk : steps.subList(from, to)) {
            assertEquals('A', chunk.data[0]);
            // One tag byte plus at most 1024 data bytes, so a 2500-byte file needs at least three
            // chunks.
            assertTrue(chunk.data.length <= 1025);
            file.writeBytes(Arrays.copyOfRange(chunk.data, 1, chunk.data.length));
        }
        return file.toByteArray();
    }
}
