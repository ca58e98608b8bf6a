/*
 * Connects the IJack path through the loopback driver before each test and disconnects after,
 * checking that sends come back whole and in order, that the link search sets its configuration,
 * and that calls before connecting fail with -11.
 */
package com.solralio.vmf.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.solralio.ijack.IJack;
import com.solralio.vmf.VMFCore;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The IJack reader, played by the loopback driver: every block sent comes back as received. */
@RunWith(RobolectricTestRunner.class)
public class IJackTest {
    private final LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<>();

    @Before
    public void connect() {
        Context context = RuntimeEnvironment.getApplication();
        // The listener queues each echoed message; disconnect events are ignored.
        assertEquals(0, VMF.vmfConnectIJack(context, new VMF.IJackReceiverListener() {
            @Override
            public void onReceived(byte[] data) {
                received.add(data);
            }

            @Override
            public void onIJackDisconnect() {
            }
        }));
    }

    @After
    public void disconnect() {
        assertEquals(0, VMF.vmfDisconnectIJack());
        // After disconnecting, sending returns -11 again, as before connecting.
        assertEquals(-11, VMF.vmfSendIJack(new byte[] {1}));
    }

    @Test
    public void messagesComeBackWholeOneByOne() throws Exception {
        // 5000 bytes exceed one 4095-byte block, so the echo must be joined from two; the i % 251
        // pattern makes a misplaced byte show.
        byte[] data = new byte[5000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i % 251);
        }
        assertEquals(0, VMF.vmfSendIJack(data));
        assertArrayEquals(data, received.poll(5, TimeUnit.SECONDS));

        // A short message right after checks that the two are delivered as separate messages.
        assertEquals(0, VMF.vmfSendIJack("short".getBytes()));
        assertArrayEquals("short".getBytes(), received.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void theFoundLinkConfigurationIsSetAsAsked() {
        assertEquals(0, VMF.vmfSearchLinkConfigIJack(true));
        // The search leaves IJack.last with a head buffer of 2000 and a permanent flag equal to
        // the argument.
        assertEquals(2000, IJack.last.linkConfig.headBuffer);
        assertTrue(IJack.last.permanent);

        assertEquals(0, VMF.vmfSearchLinkConfigIJack(false));
        assertFalse(IJack.last.permanent);
    }

    @Test
    public void nothingWorksBeforeConnecting() {
        // A fresh VMFCore has no IJack connection, so even disconnecting gives -11.
        VMFCore core = new VMFCore();
        assertEquals(-11, core.sendIJack(new byte[] {1}));
        assertEquals(-11, core.calibrateAudio(true));
        assertEquals(-11, core.disconnectIJack());
    }
}
