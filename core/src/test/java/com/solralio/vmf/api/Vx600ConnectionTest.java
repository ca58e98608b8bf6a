/*
 * Connects to a bonded VX600 with a listener that records each callback as a word, checking
 * registration, a refused app id, the serial device name and the library version.
 */
package com.solralio.vmf.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.solralio.standin.StandInBluetoothDevice;
import com.solralio.standin.Vx600StandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class Vx600ConnectionTest extends Vx600TestBase {
    private final List<String> events = new ArrayList<>();
    private final VMF.ConnectionListener listener = new VMF.ConnectionListener() {
        @Override
        public void onConnectionEstablished() {
            events.add("established");
        }

        @Override
        public void onDisconnected(String errorMessage) {
            events.add("disconnected");
        }

        @Override
        public void onConnectionFailed() {
            events.add("failed");
        }
    };

    @Test
    public void connectsRegistersTheAppAndDisconnects() {
        // The activity must exist before connecting, since vmfConnectVx600 takes it.
        StandInBluetoothDevice.bond("VFI-PWM-iRDA", vx600);
        activity = Robolectric.buildActivity(Activity.class).create().get();

        assertEquals(0, VMF.vmfConnectVx600(activity, listener, APP_ID));
        // The callback has already run when vmfConnectVx600 returns, so the list is checked at
        // once.
        assertEquals(List.of("established"), events);
        assertTrue(VMF.isVx600Connected());
        // After connecting, the app registers with destination 255 on channel 0, from APP_ID.
        Vx600StandIn.Msg registration = vx600.await(m -> m.dest == 255, 5000);
        assertNotNull(registration);
        assertEquals(APP_ID, registration.src);
        assertEquals(0, registration.channel);

        assertEquals(0, VMF.vmfDisconnectVx600());
        // Disconnecting clears the connected state right away.
        assertFalse(VMF.isVx600Connected());
    }

    @Test
    public void anAppIdOutOfRangeFails() {
        StandInBluetoothDevice.bond("VFI-PWM-iRDA", vx600);
        activity = Robolectric.buildActivity(Activity.class).create().get();

        // App id 0 gives -2 and onConnectionFailed, and the link does not come up.
        assertEquals(-2, VMF.vmfConnectVx600(activity, listener, 0));
        assertEquals(List.of("failed"), events);
        assertFalse(VMF.isVx600Connected());
    }

    @Test
    public void theSerialDeviceIsTriedWhenNoOtherIsBonded() {
        // Only the "VFI-PWM-sRDA" name is bonded, and connecting still succeeds and registers.
        StandInBluetoothDevice.bond("VFI-PWM-sRDA", vx600);
        activity = Robolectric.buildActivity(Activity.class).create().get();

        assertEquals(0, VMF.vmfConnectVx600(activity, listener, APP_ID));
        assertTrue(VMF.isVx600Connected());
        assertNotNull(vx600.await(m -> m.dest == 255 && m.src == APP_ID, 5000));
    }

    @Test
    public void theLibraryVersionIsFixed() {
        assertEquals("4.0.2", VMF.vmfGetVersionLib());
    }
}
