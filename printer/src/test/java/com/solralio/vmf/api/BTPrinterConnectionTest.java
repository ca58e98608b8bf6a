package com.solralio.vmf.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.solralio.vmf.Printer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class BTPrinterConnectionTest extends PrinterTestBase {

    @Test
    public void connectsPrintsAndDisconnects() {
        List<String> events = new ArrayList<>();
        assertEquals(0, VMF.vmfConnectBTPrinter(activity, new VMF.ConnectionListener() {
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
        }));
        // The listener has already been called by the time the connect call returns, and only with
        // "established".
        assertEquals(List.of("established"), events);
        assertTrue(VMF.isBTPrinterConnected());

        byte[] receipt = "Total 9.99\n".getBytes();
        assertArrayEquals(receipt, sent(() -> assertEquals(0, VMF.vmfPrint(receipt)), receipt.length));
        // 2500 digits cycling through 0..9, so that lost or reordered bytes of a long print show
        // up in the comparison.
        byte[] longer = new byte[2500];
        for (int i = 0; i < longer.length; i++) {
            longer[i] = (byte) ('0' + i % 10);
        }
        assertArrayEquals(longer, sent(() -> assertEquals(0, VMF.vmfPrint(longer)), longer.length));

        assertEquals(0, VMF.vmfDisconnectBTPrinter());
        assertFalse(VMF.isBTPrinterConnected());
        // Without a connection, printing gives -200. PrinterTestBase's disconnect still runs after
        // this test and must return 0 a second time.
        assertEquals(-200, VMF.vmfPrint(receipt));
    }

    @Test
    public void theBluetoothPrinterIsTheRegisteredDriver() {
        String[] names = VMF.vmfGetRegisteredPrinterNames();
        assertArrayEquals(new String[] {"com.solralio.vmf.BTPrinter"}, names);
        // An unknown driver name is refused with -4.
        assertEquals(-4, VMF.vmfSelectPrinter("com.example.Unknown"));
        assertEquals(0, VMF.vmfSelectPrinter(names[0]));
        Printer selected = VMF.vmfGetSelectedPrinter();
        assertEquals("com.solralio.vmf.BTPrinter", selected.getClass().getName());
        // Repeated calls return the same instance, not a new driver each time.
        assertSame(selected, VMF.vmfGetSelectedPrinter());
        assertEquals("2.0.2", VMF.vmfPrtGetVersionLib());
    }
}
