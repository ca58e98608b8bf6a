package com.solralio.vmf.api;

import static com.solralio.standin.Vx600StandIn.der;
import static com.solralio.standin.Vx600StandIn.fromDer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.solralio.standin.StandInBluetoothDevice;
import com.solralio.standin.Vx600StandIn;
import com.solralio.vmf.Printer.PrinterProperty;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** The VX600's print requests, served on the connected Bluetooth printer. */
public class ConnectedPrinterRequestTest extends PrinterTestBase {
    private final Vx600StandIn vx600 = new Vx600StandIn();

    /**
     * Sends from source 140 to destination 5 with type 33, and waits up to 5 seconds for the app's
     * next message on channel 1; no answer fails the test.
     */
    private int request(int instruction, byte[] data) {
        Vx600StandIn.Msg answer = vx600.request(new Vx600StandIn.Msg(1, 5, 140, 33, instruction, data), 5000);
        assertNotNull(answer);
        return (Integer) fromDer(answer.data).get(0);
    }

    @After
    public void disconnectVx600() {
        assertEquals(0, VMF.vmfDisconnectVx600());
    }

    @Test
    public void printRequestsReachThePrinter() {
        StandInBluetoothDevice.bond("VFI-PWM-iRDA", vx600);
        assertEquals(0, VMF.vmfConnectVx600(activity, null, 5));
        // The app's message to 255 shows the link is running before any request goes out.
        assertNotNull(vx600.await(m -> m.dest == 255, 5000));
        assertEquals(0, VMF.vmfConnectBTPrinter(activity, null));

        // Instruction 1 prints the text, and the printer gets exactly its 5 bytes.
        assertArrayEquals("Hello".getBytes(), sent(() -> assertEquals(0, request(1, der("Hello".getBytes()))), 5));
        byte[] raw = {0x1B, 'b', '3', ';', 0x00, (byte) 0xFF};
        // Under instruction 2, raw data holding ESC, a zero byte and 0xFF passes through
        // unchanged.
        assertArrayEquals(raw, sent(() -> assertEquals(0, request(2, der(raw))), raw.length));
        printer.setStatus(0x02);
        // A status byte of 0x02 makes instruction 6 answer -202.
        assertEquals(-202, request(6, new byte[0]));

        printer.setFirmware("PRN é");
        List<Object> firmware = fromDer(vx600.request(new Vx600StandIn.Msg(1, 5, 140, 33, 8,
                der(PrinterProperty.FIRMWARE_VERSION_PRINTER.ordinal(), 64)), 5000).data);
        assertEquals(0, firmware.get(0));
        // The firmware string comes back in UTF-8 with a trailing zero byte, so "é" takes two
        // bytes.
        assertArrayEquals("PRN é\0".getBytes(StandardCharsets.UTF_8), (byte[]) firmware.get(1));
    }
}
