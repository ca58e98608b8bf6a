/*
 * Gives each test a fresh Vx600StandIn, connects to it the way an app does, and disconnects after
 * every test.
 */
package com.solralio.vmf.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.solralio.standin.StandInBluetoothDevice;
import com.solralio.standin.Vx600StandIn;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The VX600 played by its stand-in, connected as an app connects it, with app id 5. */
@RunWith(RobolectricTestRunner.class)
public abstract class Vx600TestBase {
    static final int APP_ID = 5;

    protected final Vx600StandIn vx600 = new Vx600StandIn();
    protected Activity activity;

    protected void connect() {
        StandInBluetoothDevice.bond("VFI-PWM-iRDA", vx600);
        activity = Robolectric.buildActivity(Activity.class).create().get();
        assertEquals(0, VMF.vmfConnectVx600(activity, null, APP_ID));
        // Waiting for the registration to destination 255 means a test starts only after the
        // connection handshake.
        assertNotNull("registration", vx600.await(m -> m.dest == 255, 5000));
    }

    @After
    public void disconnect() {
        // VMF is static, so each test disconnects to leave no connection behind for the next.
        assertEquals(0, VMF.vmfDisconnectVx600());
    }

    static Vx600StandIn.Msg answer(Vx600StandIn.Msg request, int type, byte[] data) {
        // An answer goes on channel 0 with the request's two addresses in the order shown, and
        // instruction 1.
        return new Vx600StandIn.Msg(0, request.src, request.dest, type, 1, data);
    }
}
