package com.solralio.vmf.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.solralio.standin.PrinterStandIn;
import com.solralio.standin.StandInBluetoothDevice;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Bluetooth printer played by its stand-in, bonded as "VFI-PWM-iPRN". */
@RunWith(RobolectricTestRunner.class)
public abstract class PrinterTestBase {
    protected final PrinterStandIn printer = new PrinterStandIn();
    protected Activity activity;

    @Before
    public void bond() {
        StandInBluetoothDevice.bond("VFI-PWM-iPRN", printer);
        activity = Robolectric.buildActivity(Activity.class).create().get();
    }

    @After
    public void disconnect() {
        assertEquals(0, VMF.vmfDisconnectBTPrinter());
    }

    /** Runs the call and returns the bytes the printer received from it, once there are count. */
    protected byte[] sent(Runnable call, int count) {
        // Only bytes past this mark count, so output from earlier calls is skipped.
        int mark = printer.received().length;
        call.run();
        // Waits up to 10 seconds. The result can hold more than count bytes if more arrived in the
        // meantime.
        byte[] all = printer.await(bytes -> bytes.length >= mark + count, 10000);
        assertNotNull("printer received " + count + " bytes", all);
        return Arrays.copyOfRange(all, mark, all.length);
    }
}
