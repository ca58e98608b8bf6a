package com.solralio.vmf.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.solralio.standin.PrinterStandIn;
import com.solralio.vmf.Printer;
import com.solralio.vmf.Printer.PrinterProperty;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;

/** The printer functions of the selected Printer, on the printer stand-in. */
public class PrinterFunctionsTest extends PrinterTestBase {
    private static final String ESC = "\u001b";
    private Printer selected;

    @Before
    public void select() {
        assertEquals(0, VMF.vmfSelectPrinter("com.solralio.vmf.BTPrinter"));
        selected = VMF.vmfGetSelectedPrinter();
    }

    /**
     * Builds a test image whose left width/2 columns are black; with an odd width, the middle
     * column is white.
     */
    private static Bitmap leftHalfBlack(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                bitmap.setPixel(x, y, x < width / 2 ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }

    /**
     * The text goes through the platform default charset, and each int is appended as a single
     * byte.
     */
    private static byte[] bytes(String text, int... more) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(text.getBytes());
        for (int b : more) {
            out.write(b);
        }
        return out.toByteArray();
    }

    /**
     * ISO-8859-1 maps each byte to one char, so the index found is the byte offset of the ESC that
     * starts the command, or -1 if it is absent.
     */
    private static int indexOf(byte[] all, String command) {
        return new String(all, java.nio.charset.StandardCharsets.ISO_8859_1).indexOf(ESC + command);
    }

    @Test
    public void textImagesAndFonts() {
        assertEquals(0, VMF.vmfConnectBTPrinter(activity, null));

        // The inline tag ESC "D$" becomes the single byte 0x1E, so "AB", the tag and "CD" give 5
        // bytes.
        assertArrayEquals(bytes("AB", 0x1E, 'C', 'D'),
                sent(() -> assertEquals(0, selected.vmfPrtText("AB" + ESC + "D$CD")), 5));
        // ESC "F2,3$" becomes ESC "l32;", the same command that vmfPrtSelectFont(2, 3) sends
        // below.
        assertArrayEquals(bytes("x" + ESC + "l32;y"),
                sent(() -> assertEquals(0, selected.vmfPrtText("x" + ESC + "F2,3$y")), 7));
        assertArrayEquals(bytes(ESC + "l32;"), sent(() -> assertEquals(0, selected.vmfPrtSelectFont(2, 3)), 5));

        ByteArrayOutputStream image = new ByteArrayOutputStream();
        image.writeBytes(bytes(ESC + "g"));
        // After ESC "g" comes one 4-byte group per pixel row. All rows are the same except for the
        // last byte of row 15.
        for (int line = 0; line < 16; line++) {
            image.writeBytes(new byte[] {0x7F, 0x70, 0x40, (byte) (line == 15 ? 0xA9 : 0x21)});
        }
        assertArrayEquals(image.toByteArray(),
                sent(() -> assertEquals(0, selected.vmfPrtImage(leftHalfBlack(16, 16))), image.size()));
        // A 400-pixel-wide image is refused with -4.
        assertEquals(-4, selected.vmfPrtImage(leftHalfBlack(400, 16)));

        ByteArrayOutputStream logo = new ByteArrayOutputStream();
        // Storing sends the header ESC "GL2,0,20,20;" and then 3 bytes for each of the 20 rows.
        logo.writeBytes(bytes(ESC + "GL2,0,20,20;"));
        for (int line = 0; line < 20; line++) {
            logo.writeBytes(new byte[] {(byte) 0xFF, (byte) 0xC0, 0x00});
        }
        assertArrayEquals(logo.toByteArray(),
                sent(() -> assertEquals(0, selected.vmfPrtStoreImage(0, leftHalfBlack(20, 20))), logo.size()));
        // A 10x10 image is not stored and gives -4, while 20x20 passes.
        assertEquals(-4, selected.vmfPrtStoreImage(0, leftHalfBlack(10, 10)));
    }

    @Test
    public void statusPropertiesResetAndSelfTest() {
        assertEquals(0, VMF.vmfConnectBTPrinter(activity, null));

        assertEquals(0, selected.vmfPrtGetStatus());
        printer.setStatus(0x02);
        assertEquals(-202, selected.vmfPrtGetStatus());
        printer.setStatus(0x00);

        byte[] contrast = sent(() -> assertEquals(0, selected.vmfPrtSetProperty(PrinterProperty.CONTRAST, "5")), 6);
        assertEquals(2, indexOf(contrast, "w5;"));
        // A line height of 60 goes out as ESC "a48;".
        assertArrayEquals(bytes(ESC + "a48;"),
                sent(() -> assertEquals(0, selected.vmfPrtSetProperty(PrinterProperty.LINE_HEIGHT, "60")), 5));
        // A non-numeric value gives -4, and the Bluetooth device name cannot be set, which gives
        // -1.
        assertEquals(-4, selected.vmfPrtSetProperty(PrinterProperty.CHARACTER_PER_LINE, "abc"));
        assertEquals(-1, selected.vmfPrtSetProperty(PrinterProperty.BLUETOOTH_DEVICE_NAME, "PRN"));

        StringBuffer value = new StringBuffer();
        assertEquals(0, selected.vmfPrtGetProperty(PrinterProperty.BATTERY_VOLTAGE, value));
        assertEquals(String.valueOf(PrinterStandIn.VOLTAGE), value.toString());
        value.setLength(0);
        assertEquals(0, selected.vmfPrtGetProperty(PrinterProperty.PRINTER_TYPE, value));
        assertEquals("VFI_BT_PRINTER", value.toString());
        value.setLength(0);
        assertEquals(0, selected.vmfPrtGetProperty(PrinterProperty.CONTRAST, value));
        assertEquals("5", value.toString());

        byte[] reset = sent(() -> assertEquals(0, selected.vmfPrtReset()), 8);
        assertEquals(0, indexOf(reset, "c"));
        assertEquals(reset.length - 4, indexOf(reset, "w1;"));
        assertArrayEquals(bytes(ESC + "s"), sent(() -> assertEquals(0, selected.vmfPrtSelfTest()), 2));
    }

    @Test
    public void everyFunctionNeedsTheConnection() {
        Bitmap image = leftHalfBlack(16, 16);
        assertEquals(-200, selected.vmfPrtText("AB"));
        assertEquals(-200, selected.vmfPrtImage(image));
        assertEquals(-200, selected.vmfPrtStoreImage(0, image));
        assertEquals(-200, selected.vmfPrtSelectFont(2, 3));
        assertEquals(-200, selected.vmfPrtGetStatus());
        assertEquals(-200, selected.vmfPrtSetProperty(PrinterProperty.CONTRAST, "5"));
        assertEquals(-200, selected.vmfPrtGetProperty(PrinterProperty.PRINTER_TYPE, new StringBuffer()));
        assertEquals(-200, selected.vmfPrtReset());
        assertEquals(-200, selected.vmfPrtSelfTest());
    }
}
