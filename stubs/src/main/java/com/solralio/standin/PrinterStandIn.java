/*
 * Stand-in for the Bluetooth receipt printer "VFI-PWM-iPRN" (a device these machines can't have),
 * on the Bluetooth socket. It records every byte it receives, in order, and answers the ESC
 * queries for status, battery, firmware, Bluetooth module version and contrast at once.
 */
package com.solralio.standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Predicate;

public class PrinterStandIn extends StandInPeer {
    private static final byte ESC = 0x1B;

    public static final int VOLTAGE = 7400;
    public static final String FIRMWARE = "PRN 1.4.2";
    public static final String BLUETOOTH_VERSION = "BT 2.1";

    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private int scanned;
    private volatile int status;
    private volatile String firmware = FIRMWARE;
    private char contrast = '1';

    /** Sets the status byte that ESC "d" answers. */
    public void setStatus(int status) {
        this.status = status;
    }

    /** Sets the firmware version that ESC "CS;" answers. */
    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    /** Every byte received so far, in order. */
    public byte[] received() {
        synchronized (received) {
            return received.toByteArray();
        }
    }

    /** Waits up to timeoutMillis until the bytes received match; null if they didn't. */
    public byte[] await(Predicate<byte[]> match, long timeoutMillis) {
        return waitFor(received, () -> {
            byte[] bytes = received.toByteArray();
            return match.test(bytes) ? bytes : null;
        }, timeoutMillis);
    }

    @Override
    protected void received(byte[] bytes) {
        byte[] all;
        synchronized (received) {
            received.writeBytes(bytes);
            received.notifyAll();
            all = received.toByteArray();
        }
        while (scanned < all.length) {
            if (all[scanned] != ESC) {
                scanned++;
                continue;
            }
            String command = new String(all, scanned + 1, Math.min(all.length - scanned - 1, 8),
                    StandardCharsets.ISO_8859_1);
            int end = command.indexOf(';');
            if (command.isEmpty() || "BCw".indexOf(command.charAt(0)) >= 0 && end < 0 && command.length() < 8) {
                return; // the rest of the command is still on its way
            }
            scanned++;
            answer(command, end);
        }
    }

    private void answer(String command, int end) {
        String reply = null;
        if (command.startsWith("d")) {
            send(new byte[] {(byte) status});
        } else if (command.startsWith("BAT;")) {
            reply = "remaining: 80\nvoltage: " + VOLTAGE + "\ncurrent: 120\ntemperature: 31\nfull: 2000\n";
        } else if (command.startsWith("CS;")) {
            reply = firmware;
        } else if (command.startsWith("v")) {
            reply = BLUETOOTH_VERSION;
        } else if (command.startsWith("w0;")) {
            reply = "LW: " + contrast;
        } else if (command.startsWith("w") && end > 1) {
            contrast = command.charAt(end - 1);
        }
        if (reply != null) {
            send(reply.getBytes(StandardCharsets.UTF_8));
        }
    }
}
