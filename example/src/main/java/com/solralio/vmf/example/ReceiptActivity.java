/*
 * Runs a small sale on a background thread: connect to the VX600, greet app 130 and wait for its
 * reply, scan a barcode, print a receipt if a Bluetooth printer connects, then disconnect.
 * Listeners feed blocking queues, and each step is added to a TextView from the UI thread.
 */
package com.solralio.vmf.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.solralio.vmf.api.VMF;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * An app using VMF: it greets an app on the VX600, scans a barcode and prints a receipt holding
 * the code on the Bluetooth printer, showing each step on its screen.
 */
public class ReceiptActivity extends Activity {
    private static final int APP_ID = 5;
    private static final int VX600_APP = 130;

    private TextView screen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screen = new TextView(this);
        setContentView(screen);
        // The sale waits on queues for seconds at a time, so it must not run on the UI thread.
        new Thread(this::sell).start();
    }

    public CharSequence shown() {
        return screen.getText();
    }

    private void sell() {
        LinkedBlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();
        LinkedBlockingQueue<byte[]> codes = new LinkedBlockingQueue<>();
        // Listeners are set before connecting so that no reply or scan arrives unheard; a timeout
        // becomes "(no reply)".
        VMF.setAppLinkListener((data, onTimeOut) -> replies.add(onTimeOut ? "(no reply)".getBytes() : data));
        VMF.setBarcodeListener(codes::add);
        try {
            if (VMF.vmfConnectVx600(this, null, APP_ID) != 0) {
                show("VX600 not found");
                return;
            }
            VMF.vmfAppLinkSend(VX600_APP, "Hello VX600".getBytes(), 3000);
            show("AppLink reply: " + new String(replies.poll(5, TimeUnit.SECONDS)));

            VMF.vmfBarStartScan();
            String code = new String(codes.poll(5, TimeUnit.SECONDS));
            show("Barcode: " + code);

            if (VMF.vmfConnectBTPrinter(this, null) == 0) {
                VMF.vmfPrint(("RECEIPT\nItem " + code + "\nTotal 9.99\n\n").getBytes());
                VMF.vmfDisconnectBTPrinter();
            }
            VMF.vmfDisconnectVx600();
            show("Done");
        } catch (InterruptedException e) {
            show("Interrupted");
        }
    }

    private void show(String line) {
        // sell runs off the UI thread, so the TextView is changed only through runOnUiThread.
        runOnUiThread(() -> screen.append(line + "\n"));
    }
}
