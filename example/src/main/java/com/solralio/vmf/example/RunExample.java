package com.solralio.vmf.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solralio.standin.PrinterStandIn;
import com.solralio.standin.StandInBluetoothDevice;
import com.solralio.standin.Vx600StandIn;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts ReceiptActivity on Robolectric, the Android host, with the VX600 and the printer played
 * by their stand-ins: the VX600 app echoes AppLink data and the scanner reads the code given as
 * the first argument (or 4006381333931). Prints what the activity showed and what the printer got.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = StandInBluetoothDevice.class)
public class RunExample {

    public static void main(String[] args) {
        // An empty first argument counts as none, so the default code is used.
        String code = args.length > 0 && !args[0].isEmpty() ? args[0] : "4006381333931";
        System.setProperty("example.barcode", code);
        Result result = new JUnitCore().run(RunExample.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit status is 0 only when the test passed, so a calling script can check it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // ISO-8859-1 turns each char below 256 into exactly one byte, so the 13-digit default code
        // gives 13 bytes.
        byte[] code = System.getProperty("example.barcode").getBytes(StandardCharsets.ISO_8859_1);
        Vx600StandIn vx600 = new Vx600StandIn();
        vx600.setResponder(request -> {
            // Requests to 254 get a scan answer: twelve zero bytes followed by the code, sent back
            // from 254 to the requester with type 2 and instruction 1.
            if (request.dest == 254) {
                byte[] scan = ByteBuffer.allocate(12 + code.length).put(new byte[12]).put(code).array();
                return List.of(new Vx600StandIn.Msg(0, request.src, 254, 2, 1, scan));
            }
            // Requests to 128..253 are echoed back with their data unchanged and type 1; requests
            // to any other destination get no answer.
            if (request.dest >= 128 && request.dest <= 253) {
                return List.of(new Vx600StandIn.Msg(0, request.src, request.dest, 1, 1, request.data));
            }
            return List.of();
        });
        PrinterStandIn printer = new PrinterStandIn();
        StandInBluetoothDevice.bond("VFI-PWM-iRDA", vx600);
        StandInBluetoothDevice.bond("VFI-PWM-iPRN", printer);

        // setup() takes the activity through create, start and resume before the wait loop begins.
        ReceiptActivity activity = Robolectric.buildActivity(ReceiptActivity.class).setup().get();
        long end = System.currentTimeMillis() + 30000;
        while (!activity.shown().toString().contains("Done") && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The result of this wait is not checked; if the blank line never comes, that only shows
        // in the printed output.
        printer.await(bytes -> new String(bytes, StandardCharsets.ISO_8859_1).endsWith("\n\n"), 5000);

        System.out.println("The app showed:\n" + activity.shown());
        System.out.println("The printer received:\n"
                + new String(printer.received(), StandardCharsets.ISO_8859_1));
        // Reaching this point after the 30 second limit without "Done" fails the run, and main
        // turns that failure into exit status 1.
        if (!activity.shown().toString().contains("Done")) {
            throw new AssertionError("The example did not finish");
        }
    }
}
