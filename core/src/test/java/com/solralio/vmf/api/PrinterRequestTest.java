/*
 * Has the VX600 send print data to the app as a type 33 message and checks the DER result it gets
 * back: -200 with no printer data listener, -4 for empty data, 0 once a listener takes the data.
 */
package com.solralio.vmf.api;

import static com.solralio.standin.Vx600StandIn.der;
import static com.solralio.standin.Vx600StandIn.fromDer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.solralio.standin.Vx600StandIn;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class PrinterRequestTest extends Vx600TestBase {

    private int print(byte[] data) {
        Vx600StandIn.Msg answer = vx600.request(new Vx600StandIn.Msg(1, APP_ID, 140, 33, 1, data), 5000);
        assertNotNull(answer);
        assertEquals(33, answer.type);
        assertEquals(140, answer.dest);
        // The reply must come back as type 33 to 140; its first DER value is the result code.
        return (Integer) fromDer(answer.data).get(0);
    }

    @After
    public void stopListening() {
        // The listener is static state in VMF, so it is cleared to keep it from reaching later
        // tests.
        VMF.setPrinterDataListener(null);
    }

    @Test
    public void printDataGoesToTheListenerOrToThePrinter() throws Exception {
        connect();
        assertEquals(-200, print(der("Hello".getBytes())));
        assertEquals(-4, print(new byte[0]));

        LinkedBlockingQueue<byte[]> printed = new LinkedBlockingQueue<>();
        VMF.setPrinterDataListener(printed::add);
        assertEquals(0, print(der("Hello".getBytes())));
        assertArrayEquals("Hello".getBytes(), printed.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void withoutThePrinterModuleNoPrinterIsListedOrSelected() {
        assertEquals(0, VMF.vmfGetRegisteredPrinterNames().length);
        // With no printers registered, selecting any name returns -4 and the version is null.
        assertEquals(-4, VMF.vmfSelectPrinter("VFI-PWM-iPRN"));
        assertNull(VMF.vmfPrtGetVersionLib());
    }
}
