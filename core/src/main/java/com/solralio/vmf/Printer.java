package com.solralio.vmf;

import android.app.Activity;
import android.graphics.Bitmap;

import com.solralio.vmf.api.VMF;

/**
 * Every status except READY uses its own bit. 0x0A, for example, would carry both PAPER_OUT and
 * MECHANISM_FAILURE.
 */
public interface Printer {
	static final int STATUS_READY 				= 0x00;
	/**The printer is busy (that is, in offline mode with at least one command in the buffer waiting for execution or printing). */
	static final int STATUS_BUSY 				= 0x01;
	/**The paper supply is out of paper or the paper is not properly inserted.*/
	static final int STATUS_PAPER_OUT			= 0x02;
	/**Corrupt internal firmware.*/
	static final int STATUS_FIRMWARE_CURRUPT 	= 0x04;
	/**Mechanism failure.*/
	static final int STATUS_MECHANISM_FAILURE 	= 0x08;
	
	/**
	 * ASCII escape character.
	 */
	static final char ESC = 0x1b;

	public enum PrinterProperty {
		/**The character height expressed in pixel/screen.*/
		LINE_HEIGHT, 
		/** String which represent the country characters set. The strings contains 256 characters – the upper part of the US ASCII character set starting from ‘@’. 
		 * The number of properly printed characters should be engaged in order to correctly set the printer’s ‘country-characters-set’ property! */
		COUNTRY_CHARACTERS_SET, 
		/**The printer’s characters/line (printing line length). Used in calculating the width of characters expressed in pixels (column width). */
		CHARACTER_PER_LINE, 
		/**The printer’s contrast.*/
		CONTRAST, 
		BLUETOOTH_DEVICE_NAME, 
		BATTERY_CAPACITY, 
		BATTERY_VOLTAGE, 
		BATTERY_TEMPERATURE, 
		/**The thermal printer’s firmware version.*/
		FIRMWARE_VERSION_PRINTER, 
		/**The firmware version of the Bluetooth module controlling the thermal printer.*/
		FIRMWARE_VERSION_BT_MODULE, 
		PRINTER_TYPE,
		DOTS_PER_LINE
	}
	
	int vmfPrtConnect(final Activity activity, VMF.ConnectionListener connectionListener);
	int vmfPrtDisconnect();
	boolean vmfPrtIsConnected();
	String vmfPrtGetVersionLib();
	int vmfPrtText(final String text);
	int vmfPrtSendRawData(final byte buffer[]);
	int vmfPrtImage(final Bitmap image);
	int vmfPrtStoreImage(final int index, final Bitmap image);
	int vmfPrtSelectFont(final int fontSize, final int spaceBetweenChars);
	int vmfPrtGetStatus();
	int vmfPrtSetProperty(final PrinterProperty property, final String value);
	/**
	 * The property value comes back through the StringBuffer, which leaves the int return free for
	 * a result code.
	 */
	int vmfPrtGetProperty(final PrinterProperty property, final StringBuffer value);
	int vmfPrtReset();
	int vmfPrtSelfTest();
	/**Sets the listener that receives the print data the VX600 sends.*/
	void setPrinterListener(VMF.PrinterDataListener prtListener);
}
