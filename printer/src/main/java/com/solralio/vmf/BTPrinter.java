package com.solralio.vmf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;

import com.solralio.vmf.api.VMF;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * @hidden
 * <p>
 * Implementation of the base Printer Interface, which includes BT connection
 * establishing. A method for sending raw data is included.
 */
class BTPrinter implements Printer {
    private static final String PRT_LIB_VERSION = "2.0.2";

    private static final int MAX_WIDTH = 384;
    private PrinterDataReceiver receiverListener;

    private BTClient client = new BTClient();
    private static final String TAG = "BTPrinter";

    public BTPrinter() {
        receiverListener = new PrinterDataReceiver();
        client.setDataReceiverListener(receiverListener);
    }

    @Override
    public void setPrinterListener(VMF.PrinterDataListener prtListener) {
        // this method is not yet implemented
    }

    /**
     * @vmfapi
     * Connect to the printer.
     * Note: This method is asynchronous. To verify when the connection is
     * complete, please refer to ConnectionListener.
     *
     * @param activity The activity used for the Bluetooth connection
     * @param listener the listener to be notified when the Bluetooth
     *            connection's state is changed.
     * @see ConnectionListener
     * @return Returns 0 if the printer is already connected, otherwise the
     *             result of the Bluetooth client connect call.
     */
    @Override
    public int vmfPrtConnect(Activity activity, VMF.ConnectionListener listener) {
        int retValue = 0;
        if (!client.isConnected()) {
            client.removeConnectionListeners();
            client.addConnectionListener(listener);
            retValue = client.connect(activity, Constants.VMF_BT_NAMES.PRINTER);
        }

        return retValue;
    }

    /**
     * @vmfapi
     * Close the Bluetooth connection.
     *
     * @return Returns 0 if the connection is already closed, otherwise the
     *             result of the Bluetooth client disconnect call.
     *
     * @see ConnectionListener
     *
     */
    @Override
    public int vmfPrtDisconnect() {
        int retValue = 0;
        if (client.isConnected()) {
            retValue = client.disconnect();
        }

        return retValue;
    }

    /**
     * @vmfapi
     * @return true if the Bluetooth connection to the printer is open.
     */
    @Override
    public boolean vmfPrtIsConnected() {
        return client.isConnected();
    }

    /**
     * @vmfapi
     * Sends the text from the parameter 's' to the printer. Sequences starting
     * with ESC and terminated by '$' are interpreted as commands.
     *
     * @param s the string to print
     * @return Returns 0 on success. Exception -200 is returned if
     *             Bluetooth connection is closed. Exception -4
     *             is returned if the string is null.
     *             Exception -2 is returned if sending string to
     *             printer using a different character set fails.
     *
     */
    @Override
    public int vmfPrtText(String s) {
        // The connection is checked before the null check, so a null string on a closed connection
        // returns -200, not -4.
        if (!client.isConnected()) {
            return Constants.VMF_ERROR.VMF_PRT_NO_PRINTER;
        }

        String data = ""; // holds the data to be sent
        boolean command = false; // true if parsing commands
        int retValue = 0;

        if (s == null)
            return Constants.VMF_ERROR.VMF_INVALID_PARAM;

        // ESC opens a command, and '$' closes it only while a command is open, so a '$' in plain
        // text prints as is. For example, "AB<ESC>D$CD" sends "AB", runs command "D", then sends
        // "CD".
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);

            if (c == '$' && command) {
                // process it
                retValue = processCommand(data);
                command = false;
                data = "";

            } else if (c == ESC) {
                // send whatever we have processed so far and begin processing the
                // command
                if (command == false && !data.isEmpty()) {
                    // Text ahead of a command goes out in one write, without the 1000-character
                    // split used for the trailing text.
                    retValue = sendString(data);
                }
                // A second ESC before '$' drops the command collected so far and starts a new one.
                data = "";
                command = true;
            } else {
                data += c;
            }

            if (retValue != 0) {
                // break on error
                return retValue;
            }
        }

        // Won't be sending data if we're working on a command right now
        if (!data.isEmpty() && !command) {
            // This runs only when no command is left open, so an unterminated command at the end
            // of the string is never sent or run. Longer trailing text is split: 2500 characters
            // go out as 1000, 1000 and 500.
            if (data.length() > 1000) {
                String tempData = "";
                int tempLength = 1000;
                for (int i = 0; i <= data.length() / 1000; i++) {
                    if (data.length() - i * 1000 < 1000) {
                        tempLength = data.length() - i * 1000;
                    }
                    tempData = data.substring(i * 1000, (i * 1000 + tempLength));
                    // The first chunk that fails stops the rest and its result is returned.
                    // Every chunk sent is followed by a 1732 ms pause on the calling thread.
                    retValue = sendString(tempData);
                    if (retValue != 0)
                        break;
                    try {
                        Thread.sleep(1732);
                    } catch (InterruptedException e) {
                        // An interrupt only shortens the pause; it is logged and sending carries
                        // on.
                        Log.e("vmfPrtText()", "InterruptedException: " + e);
                    }
                }
            } else
                retValue = sendString(data);
        }

        return retValue;
    }

    /**
     * @vmfapi
     * Sends raw data to printer, in chunks of 1000 bytes.
     *
     * @param data the raw data to be send to printer
     * @return Returns 0 on success. Exception -200 is returned if
     *             Bluetooth connection is closed. Exception -4
     *             is returned if the data is null.
     *             Exception -2 is returned if sending byte array
     *             fails.
     *
     */
    @Override
    public int vmfPrtSendRawData(byte[] data) {
        int retValue;
        // This is checked before null, so null data while disconnected gives -200.
        if (!client.isConnected()) {
            return Constants.VMF_ERROR.VMF_PRT_NO_PRINTER;
        }

        retValue = Constants.VMF_ERROR.VMF_FAIL;

        if (data == null)
            return Constants.VMF_ERROR.VMF_INVALID_PARAM;

        if (client != null && client.isConnected()) {

            if (data.length > 1000) {
                byte[] tempData;
                int tempLength = 1000;
                for (int i = 0; i <= data.length / 1000; i++) {
                    if (data.length - i * 1000 < 1000) {
                        tempLength = data.length - i * 1000;
                        // When the length is an exact multiple of 1000, the last pass has nothing
                        // left, and the previous chunk's result is returned. For example, 3000
                        // bytes means three sends, then return.
                        if (tempLength == 0) {
                            return retValue;
                        }
                    }

                    tempData = new byte[tempLength];
                    System.arraycopy(data, i * 1000, tempData, 0,
                        tempLength);
                    retValue = client.sendData(tempData);
                    try {
                        // Raw data pauses 1732 ms per chunk, compared with 357 ms in sendData.
                        Thread.sleep(1732);
                    } catch (InterruptedException e) {
                        Log.e("vmfPrtSendRawData()", "InterruptedException: " + e);
                    }
                }
            } else
                retValue = client.sendData(data);

        }

        return retValue;
    }

    /**
     * @vmfapi
     * Stores a logo on the printer. The maximum size of the logo is 384x240,
     * the minimum size is 16x16.
     *
     * @param logo the logo to be set
     * @return Returns 0 on success.
     *             Exception -200 is returned if Bluetooth connection
     *             is closed.
     *             Exception -4 is returned if the logo is null or its
     *             size is out of range.
     *
     */
    @Override
    public int vmfPrtStoreImage(int imgId, Bitmap logo) {
        // imgId is not passed on; every call loads through setLogo.
        if (!client.isConnected())
            return Constants.VMF_ERROR.VMF_PRT_NO_PRINTER;

        return setLogo(logo);
    }

    /**
     * @vmfapi
     * Prints an image. Images wider than 384 pixels are not printed.
     *
     * @param logo the image to be printed.
     * @return Returns 0 on success.
     *             Exception -200 is returned if Bluetooth connection
     *             is closed.
     *             Exception -4 is returned if the image is null or too wide.
     *
     */
    @Override
    public int vmfPrtImage(Bitmap logo) {
        if (!client.isConnected())
            return Constants.VMF_ERROR.VMF_PRT_NO_PRINTER;

        return printImage(logo, 0, 0);
    }

    /**
     * @vmfapi
     * Selects one of the printer fonts.
     *
     * @param type font table to be selected
     * @param size font size to be selected
     * @return Returns 0 on success. Exception -200 is returned if Bluetooth
     *         connection is closed. Exception -4 is returned if a value is out of range.
     */
    @Override
    public int vmfPrtSelectFont(int type, int size) {
        if (!client.isConnected())
            return Constants.VMF_ERROR.VMF_PRT_NO_PRINTER;
        // setFont takes the size first, so the arguments are given in reverse order here.
        return setFont(size, type);
    }

    /**
     * @vmfapi
     * Checks the status of printer.
     *
     * @return Returns 0 if printer is connected and no problem is found.
     *             Exception -201 is returned if printer is busy.
     *             Exception -200 is returned if printer is disconnected.
     *             Exception -202 is returned if printer is out of paper.
     *             Exception -2 is returned on a mechanism failure.
     *             Exception -204 is returned if the firmware is corrupted.
     */
    @Override
    public int vmfPrtGetStatus() {
        if (!client.isConnected())
            return Constants.VMF_ERROR.VMF_PRT_NO_PRINTER;

        int retValue = 0;
        PrinterStatusInfo statusInfo = getPrinterStatus();

        // A null status means no reply within the wait. The connection is checked again because it
        // can drop during that time; a link that is still open reports busy.
        if (statusInfo == null)
            return client.isConnected() ? Constants.VMF_ERROR.VMF_PRT_BUSY
                : Constants.VMF_ERROR.VMF_PRT_NO_PRINTER;

        // A later flag overrides an earlier one, so the priority is firmware corrupt, then
        // mechanism failure, then paper out, then busy. A status byte of 0x03 (busy and paper out)
        // gives -202.
        if (statusInfo.busy)
            retValue = Constants.VMF_ERROR.VMF_PRT_BUSY;

        if (statusInfo.paperOut)
            retValue = Constants.VMF_ERROR.VMF_PRT_PAPEREND;

        if (statusInfo.mechanismFailure)
            retValue = Constants.VMF_ERROR.VMF_FAIL;

        if (statusInfo.firmwareCorrupt)
            retValue = Constants.VMF_ERROR.VMF_PRT_FW_CORRUPT;

        return retValue;
    }

    /**
     * @vmfapi
     * Sets a printer property.
     *
     * @param prop printing property to be changed
     * @param value value of property to be changed to,
     *           supported values from 0 to 31 for the CONTRAST property,
     *                                0 to  24
     *                                     25 to 32
     *                                     33 to 255
     *           for the CHARACTER_PER_LINE property and
     *               0 to 18 or 49 to 255 for the LINE_HEIGHT property
     *
     * @return Returns 0 value on success. Exception -4 if
     *             the property value is not valid.
     *             Exception -1 is returned if the property is not supported.
     *             Exception -200 is returned if printer is disconnected.
     */
    @Override
    public int vmfPrtSetProperty(PrinterProperty prop, String value) {
        if (!client.isConnected()) {
            return Constants.VMF_ERROR.VMF_PRT_NO_PRINTER;
        }

        int retValue = Constants.VMF_ERROR.VMF_FAIL;
        if (prop == PrinterProperty.LINE_HEIGHT) {
            try {
                int helpVal = Integer.parseInt(value);
                if (helpVal >= 0 && helpVal <= 18)
                    helpVal = 18;
                else if (helpVal > 48 && helpVal <= 255)
                    helpVal = 48;
                else
                    return Constants.VMF_ERROR.VMF_INVALID_PARAM;

                retValue = setLineHeight(helpVal);
            } catch (NumberFormatException e) {
                Log.e(TAG, "Error while trying to set line height: " + e.getMessage());
                retValue = Constants.VMF_ERROR.VMF_INVALID_PARAM;
            } catch (Exception e) {
                Log.e(TAG, "Exception while trying to set contrast: " + e.getMessage());
            }
        } else if (prop == PrinterProperty.CHARACTER_PER_LINE) {
            /*
             * 24 Normal font 32 Small font 42 Extra small font
             */
            try {
                int helpVal = Integer.parseInt(value);
                // Mapping: 0-24 becomes 24, 25-32 becomes 32, 33-255 becomes 42. Negative values
                // or values above 255 return -4.
                if (helpVal >= 0 && helpVal <= 24)
                    helpVal = 24;
                else if (helpVal >= 25 && helpVal <= 32)
                    helpVal = 32;
                else if (helpVal >= 33 && helpVal <= 255)
                    helpVal = 42;
                else
                    return Constants.VMF_ERROR.VMF_INVALID_PARAM;

                retValue = setCharactersPerLine(helpVal);
            } catch (NumberFormatException e) {
                Log.e(TAG, "Error while trying to set characters per line: " + e.getMessage());
                retValue = Constants.VMF_ERROR.VMF_INVALID_PARAM;
            } catch (Exception e) {
                Log.e(TAG, "Exception while trying to set contrast: " + e.getMessage());
            }
        } else if (prop == PrinterProperty.CONTRAST) {
            try {
                if ((Integer.parseInt(value)) >= 0 && (Integer.parseInt(value)) <= 31) {
                    retValue = setLineWeight(Integer.parseInt(value));
                }
                else {
                    retValue = Constants.VMF_ERROR.VMF_INVALID_PARAM;
                }
            } catch (NumberFormatException e) {
                Log.e(TAG, "NumberFormatException while trying to set contrast: " + e.getMessage());
                retValue = Constants.VMF_ERROR.VMF_INVALID_PARAM;
            } catch (Exception e) {
                Log.e(TAG, "Exception while trying to set contrast: " + e.getMessage());
            }
        } else
            retValue = Constants.VMF_ERROR.VMF_UNSUPPORTED;

        return retValue;
    }

    /**
     * @vmfapi
     * Gets a printer property.
     *
     * @param prop printing property to be read
     *            Supported values:
     *                FIRMWARE_VERSION_PRINTER,
     *                FIRMWARE_VERSION_BT_MODULE,
     *                BATTERY_CAPACITY,
     *                BATTERY_VOLTAGE,
     *                BATTERY_TEMPERATURE,
     *                PRINTER_TYPE,
     *                CONTRAST.
     * @param value the buffer to hold property value.
     *
     * @return Returns 0 on success.
     *             Exception -200 is returned if printer is disconnected.
     *             Exception -201 is returned if no property value was obtained.
     */
    @Override
    public int vmfPrtGetProperty(PrinterProperty prop, StringBuffer value) {
        if (!client.isConnected()) {
            return Constants.VMF_ERROR.VMF_PRT_NO_PRINTER;
        }

        String PropertyValue = null;
        int retValue = Constants.VMF_ERROR.VMF_FAIL;
        if (prop == PrinterProperty.BATTERY_CAPACITY || prop == PrinterProperty.BATTERY_VOLTAGE
            || prop == PrinterProperty.BATTERY_TEMPERATURE)
            PropertyValue = getBatteryStatus(prop);
        else if (prop == PrinterProperty.FIRMWARE_VERSION_PRINTER)
            PropertyValue = getFirmwareVersion();
        else if (prop == PrinterProperty.FIRMWARE_VERSION_BT_MODULE)
            PropertyValue = getBluetoothFirmwareVersion();
        else if (prop == PrinterProperty.PRINTER_TYPE)
            PropertyValue = "VFI_BT_PRINTER";
        else if (prop == PrinterProperty.CONTRAST)
            PropertyValue = getLineWeight();
        else
            retValue = Constants.VMF_ERROR.VMF_UNSUPPORTED;

        if (PropertyValue != null) {
            // The value is appended, so earlier contents of the caller's buffer stay in front of
            // it.
            value.append(PropertyValue);
            retValue = 0;
        } else if (!client.isConnected())
            retValue = Constants.VMF_ERROR.VMF_PRT_NO_PRINTER;
        else
            retValue = Constants.VMF_ERROR.VMF_PRT_BUSY;

        return retValue;
    }

    /**
     * @vmfapi
     * Returns current version of library.
     *
     * @return Returns the library version.
     */
    @Override
    public String vmfPrtGetVersionLib() {
        return PRT_LIB_VERSION;
    }

    /**
     * @vmfapi
     * Sends the reset command to the printer and, on success, sets
     * the line weight to 1.
     *
     * @return Returns 0 on success.
     *             Exception -200 is returned if printer is disconnected.
     *             Otherwise the result of sending the command.
     */
    @Override
    public int vmfPrtReset() {
        if (!client.isConnected())
            return Constants.VMF_ERROR.VMF_PRT_NO_PRINTER;

        int result = client.sendData(buildCommand("c"));

        if (result == 0) {
            // The setLineWeight result is not used; the reset's own result is returned.
            this.setLineWeight(1);
        }

        return result;
    }

    /**
     * @vmfapi
     * Starts the printer self test.
     *
     * @return Returns 0 on success.
     *             Exception -200 is returned if printer is disconnected.
     *             Otherwise the result of sending the command.
     */
    @Override
    public int vmfPrtSelfTest() {
        if (!client.isConnected())
            return Constants.VMF_ERROR.VMF_PRT_NO_PRINTER;

        return client.sendData(buildCommand("s"));
    }

    /**
     * Gets current printer firmware version.
     *
     * @return Returns the printer firmware version as a string,
     *             or null if no response was received.
     */
    @SuppressLint("DefaultLocale")
    private String getFirmwareVersion() {
        String retValue = null;
        byte data[] = execute(buildCommand("CS;"));

        if (data != null)
            retValue = new String(data);

        return retValue;
    }

    /**
     * Gets current Bluetooth firmware version.
     *
     * @return Returns the Bluetooth module firmware version as a string,
     *             or null if no response was received.
     */
    private String getBluetoothFirmwareVersion() {
        String retValue = null;
        byte data[] = execute(buildCommand("v"));
        if (data != null)
            retValue = new String(data);
        return retValue;
    }

    /**
     * Turns on the double width mode, text that is going to be printed
     * after setting this mode will be printed twice as broad.
     *
     * @return Returns 0 on success, otherwise the result of sending the data.
     */
    public int setDoubleWidthMode() {
        return client.sendData(new byte[] {0x1E});
    }

    /**
     * Turns off the double width mode for text that is going to be printed
     * after this call.
     *
     * @return Returns 0 on success, otherwise the result of sending the data.
     */
    public int cancelDoubleWidthMode() {
        return client.sendData(new byte[] {0x1F});
    }

    /**
     * Sets line height of printing text in dots.
     *
     * @param height line height inside the receipt, supported values are 18 to 48,
     *               other values in the range 0 to 255 are changed to the nearest
     *               supported value.
     * @return Returns 0 on success.
     *             Exception -4 if height is not in valid range.
     *             Otherwise the result of sending the command.
     */
    private int setLineHeight(int height) {
        // Height value must be between 0 and 255
        if (height < 0 || height > 255)
            return Constants.VMF_ERROR.VMF_INVALID_PARAM;

        // If passed value is not supported by the printer change it to
        // the nearest one
        if (height < 18)
            height = 18;
        // With the check above, 0 to 255 is accepted and the sent value always lies in 18 to 48:
        // 10 becomes 18, 200 becomes 48.
        if (height > 48)
            height = 48;

        return client.sendData(buildCommand("a%d;", height));
    }

    /**
     * Sets the line weight, which determines the contrast of the text.
     *
     * @param weight the line weight: 1-9, values less than 1 are corrected to 1,
     *               values greater than 9 are corrected to 9
     * @return Returns 0 on success.
     *         Exception -4 if new line weight value is not between 0 and 31.
     */
    public int setLineWeight(int weight) {
        // Weight value must be between 0 and 31
        if (weight < 0 || weight > 31)
            return Constants.VMF_ERROR.VMF_INVALID_PARAM;

        // Change the weight to the nearest possible value
        if (weight < 1)
            weight = 1;
        // Values 0 to 31 are accepted, but only 1 to 9 reach the printer: 0 becomes 1, 20 becomes
        // 9, and 32 is rejected with -4.
        if (weight > 9)
            weight = 9;

        // Query the status until it no longer reads busy (-201)
        int status = 1;
        do {
            status = vmfPrtGetStatus();
        } while (status == Constants.VMF_ERROR.VMF_PRT_BUSY);

        return client.sendData(buildCommand("w%d;", weight));
    }

    /**
     * Gets the contrast of printer.
     *
     * @return the contrast value as a string, an empty string if the
     *             response is too short, or null if no response was received.
     */
    public String getLineWeight() {
        byte[] response = execute(buildCommand("w0;"));
        if (response == null)
            return null;

        String contrast = new String(response);

        // Only the single character at index 4 is returned, which fits the 1 to 9 range
        // setLineWeight sends. A reply of 4 characters or fewer gives "".
        if (contrast.length() > 4) {
            contrast = contrast.substring(4, 5);
        } else
            contrast = "";

        return contrast;
    }

    /**
     * Forces printer to print lines present in buffer.
     *
     * @param lines number of lines to be printed.
     *              If lines is less than 0 or greater than 255, -4 is returned.
     * @return Returns 0 on success, otherwise the result of sending the command.
     */
    public int ejectLines(int lines) {
        if (lines < 0 || lines > 255)
            return Constants.VMF_ERROR.VMF_INVALID_PARAM;
        return client.sendData(buildCommand("b%d;", lines));
    }

    public int setCountry(int code) {
        return client.sendData(buildCommand("h%d;", code));
    }

    /**
     * Sets name for Bluetooth printer.
     *
     * @param name the new name for printer.
     * @return Returns 0 on success, otherwise the result of sending the command.
     * Note: If the name's length is less than 16, it is padded with '-' followed by
     * zeros, so that exactly 16 characters are sent. Longer names are truncated.
     */
    public int setName(String name) {
        // Make sure the name is 16 characters long
        StringBuilder sb = new StringBuilder(name);
        // "ab" becomes "ab-0000000000000" (2 + 1 + 13 = 16). A 15-character name only gets "-",
        // and a null name throws from StringBuilder.
        if (sb.length() < 16) {
            sb.append("-");
            while (sb.length() < 16) {
                sb.append(0);
            }
        }

        // Names of 16 or more characters are cut to their first 16.
        name = sb.substring(0, 16);

        return client.sendData(buildCommand("NAM;%s", name));
    }

    /**
     * Gets current printer status info.
     *
     * @return Returns the status info using PrinterStatusInfo.
     * @see PrinterStatusInfo
     * Note: If no response is received from the printer null is returned.
     */
    private PrinterStatusInfo getPrinterStatus() {
        PrinterStatusInfo status = null;
        byte data[] = execute(buildCommand("d"));
        if (data != null) {
            // Only the first response byte is decoded; the rest is ignored.
            status = new PrinterStatusInfo(data[0]);
            Log.d(TAG, "Printer Status: " + status.toString());
        }
        return status;
    }

    /**
     * Gets a specific battery status property.
     *
     * @param var the requested battery property
     * @return The requested property. If no response is received null is returned.
     */
    private String getBatteryStatus(PrinterProperty var) {
        String retValue = null;
        byte data[] = execute(buildCommand("BAT;"));
        if (data != null) {
            BateryStatus status = new BateryStatus(data);
            if (var == PrinterProperty.BATTERY_CAPACITY)
                retValue = String.valueOf(status.getRemaining());
            else if (var == PrinterProperty.BATTERY_VOLTAGE)
                retValue = String.valueOf(status.getVoltage());
            else if (var == PrinterProperty.BATTERY_TEMPERATURE)
                retValue = String.valueOf(status.getTemperature());

            Log.d(TAG, "Battery Status: " + status.toString());
        }

        return retValue;
    }

    /**
     * Set right margin for the printer that defines distance between left print
     * border and first column, which is also the start of the lines that will
     * be printed.
     *
     * @param position the Indentation between left border of paper and left border of text.
     * @return Returns 0 on success, otherwise the result of sending the command.
     */
    public int setRightMargin(int position) {
        // The value is sent as given, with no range check.
        return client.sendData(buildCommand("e%d;", position));
    }

    /**
     * @hidden
     * Prints the stored logo.
     *
     * @param leftMargin value passed with the print logo command
     */
    public int printLogo(int leftMargin) {
        return client.sendData(buildCommand("GP0,%d;", leftMargin));
    }

    /**
     * Loads logo bitmap to the memory of the printer.
     *
     * @param data the Logo bitmap to be loaded.
     * @return Returns 0 on success. Exception -4 if the bitmap is null or its size
     *         is out of range; otherwise the result of sending the data.
     */
    public int setLogo(Bitmap data) {
        int retValue;
        int logoHeight;
        int logoWidth;
        if (data == null)
            return Constants.VMF_ERROR.VMF_INVALID_PARAM;

        logoWidth = data.getWidth();
        logoHeight = data.getHeight();

        // Accepted size is width 16 to 384 and height 16 to 240, both inclusive.
        if (logoWidth > MAX_WIDTH || logoWidth < 16 || logoHeight > 240 || logoHeight < 16)
            return Constants.VMF_ERROR.VMF_INVALID_PARAM;

        // The size header goes first; if it fails, no pixel data is sent.
        retValue = client.sendData(buildCommand("GL2,0,%d,%d;", logoWidth, logoHeight));
        if (retValue != 0)
            return retValue;

        // transfer bitmap to printer
        return sendPrinterImageFormat(data, logoWidth, logoHeight, false);
    }

    /**
     * Sets formatting for subsequent line.
     *
     * @param value formatting value sent with the command
     * @return Returns 0 on success, otherwise the result of sending the command.
     */
    public int setLineAttribute(int value) {
        return client.sendData(buildCommand("f%d;", value));
    }

    /**
     * Prints an image in graphics mode, sent in 6 bit packages.
     *
     * @param image the image to be printed, at most MAX_WIDTH pixels wide.
     * @param x, y the image's position, not sent: graphics mode has no command for it.
     * @return Returns 0 on success. Exception -4 if the image is null or too wide;
     *         otherwise the result of sending the data.
     */
    private int printImage(Bitmap image, int x, int y) {
        if (image == null || image.getWidth() > MAX_WIDTH)
            return Constants.VMF_ERROR.VMF_INVALID_PARAM;

        int retValue = enterGraphicsMode();
        if (retValue != 0)
            return retValue;

        retValue = sendPrinterImageFormat(image, image.getWidth(), image.getHeight(), true);
        exitGraphicsMode();
        return retValue;
    }

    /**
     * Turns on graphics mode so that images can be printed.
     *
     * @return Returns 0 on success, otherwise the result of sending the command.
     */
    public int enterGraphicsMode() {
        return client.sendData(buildCommand("g"));
    }

    /**
     * Turns off graphics mode.
     *
     * @return Always returns 0.
     */
    public int exitGraphicsMode() {
        // Nothing is sent to the printer.
        return 0;
    }

    /**
     * Returns the ID of the printer.
     *
     * @return the printer ID as a string, or null if no response was received.
     */
    public String getPrinterID() {
        String retValue = null;
        byte data[] = execute(buildCommand("i"));
        if (data != null) {
            retValue = new String(data);
            Log.d(TAG, "Printer ID: " + retValue);
        }
        return retValue;
    }

    /**
     * Inner class that contains different printer status info, such as if the
     * printer is busy, paper out, firmware corrupt or mechanism failure.
     */
    private class PrinterStatusInfo {
        private boolean busy;
        private boolean paperOut;
        private boolean firmwareCorrupt;
        private boolean mechanismFailure;

        /**
         * Bits 3, 4, 5 and 7 are not read.
         */
        PrinterStatusInfo(byte b) {
            // bit 0
            busy = isBitSet(b, 0);
            // bit 1
            paperOut = isBitSet(b, 1);
            // bit 2
            firmwareCorrupt = isBitSet(b, 2);
            // bit 6
            mechanismFailure = isBitSet(b, 6);
        }

        private boolean isBitSet(byte b, int bit) {
            if ((b & (1 << bit)) != 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Inner class that holds the status info for the battery of the printer.
     */
    private class BateryStatus {
        private int remaining;
        private int full;
        private int voltage;
        private int currentFlow;
        private int temperature;

        private BateryStatus(byte[] data) {
            // Exactly five newline-separated lines are expected; any other count leaves every
            // field 0.
            String statusInfo[] = new String(data).split("\n");
            if (statusInfo.length == 5) {
                remaining = getValue(statusInfo[0]);
                voltage = getValue(statusInfo[1]);
                currentFlow = getValue(statusInfo[2]);
                temperature = getValue(statusInfo[3]);
                full = getValue(statusInfo[4]);
            }
        }

        private int getValue(String property) {
            int retValue = 0;
            String value[] = property.split(":");
            if (value.length == 2) {
                // Each line needs exactly one ':'. A non-numeric value throws
                // NumberFormatException, which nothing here catches, so it propagates out of
                // vmfPrtGetProperty.
                retValue = Integer.parseInt(value[1].trim());
            }

            return retValue;
        }

        public int getRemaining() {
            return remaining;
        }

        public int getVoltage() {
            return voltage;
        }

        public int getCurrentFlow() {
            return currentFlow;
        }

        public int getFull() {
            return full;
        }

        public int getTemperature() {
            return temperature;
        }

        @Override
        public String toString() {
            StringBuilder status = new StringBuilder();

            status.append("remaining: ");
            status.append(getRemaining());
            status.append("\n");

            status.append("voltage: ");
            status.append(getVoltage());
            status.append("\n");

            status.append("currentFlow: ");
            status.append(getCurrentFlow());
            status.append("\n");

            status.append("termperature: ");
            status.append(getTemperature());
            status.append("\n");

            status.append("full: ");
            status.append(getFull());
            status.append("\n");

            return status.toString();
        }
    }

    /**
     * Inner class that collects the data received from the printer.
     */
    private class PrinterDataReceiver implements BTClient.DataReceiverListener {
        private byte[] data = null;

        public void onReceived(byte[] buffer) {
            if (data == null) {
                data = buffer;
            } else {
                // Each callback appends to what is already held, so a reply split over several
                // callbacks is joined in arrival order.
                byte[] help = new byte[data.length + buffer.length];
                System.arraycopy(data, 0, help, 0, data.length);
                System.arraycopy(buffer, 0, help, data.length, buffer.length);
                data = help;
            }

            Log.d(TAG, "Received printer data: " + new String(buffer));
        }

        /**
         * Clear received data. The method is used before sending a command
         * whose response is awaited.
         */
        public void clearDataBuffer() {
            if (data != null) {
                data = null;
            }
        }
    }

    /**
     * Builds a printer command prefixed with the ESC character.
     *
     * @param cmd the command format string.
     * @param args the arguments for the format string.
     * @return the command as a byte array.
     */
    private byte[] buildCommand(String cmd, Object... args) {
        // ESC is prepended before formatting, so every '%' in cmd is read as a format specifier.
        // getBytes uses the platform default charset, whereas sendString uses ISO-8859-1.
        cmd = ESC + cmd;
        cmd = String.format(cmd, args);

        return cmd.getBytes();
    }

    /**
     * Sends the command to the controller and waits 1750 ms for the response.
     *
     * @param cmd the byte array representing the command.
     * @return the response from the printer, or null if nothing was received.
     */
    private byte[] execute(byte[] cmd) {
        byte[] data = null;

        // clean printer data buffer and send command
        receiverListener.clearDataBuffer();
        client.sendData(cmd);

        try {
            // This is a fixed wait, not a read until complete. Whatever arrived within 1750 ms is
            // returned, possibly partial, and later bytes stay in the buffer until the next
            // execute clears it. The send result is not checked, so a failed send shows up only as
            // null.
            Thread.sleep(1750);
            data = receiverListener.data;
        } catch (InterruptedException e) {
            Log.e("BTPrinter", e.getMessage());
        }

        return data;
    }

    /**
     * Converts the image to the printer bit pack format and sends it to the controller.
     *
     * @param data    the bitmap image to be sent.
     * @param width   the number of pixels per line to be sent.
     * @param height  the number of lines to be sent.
     * @param is6bits true for 6 bit packages with parity and line terminators,
     *                false for 8 bit packages.
     */
    private int sendPrinterImageFormat(Bitmap data, int width, int height, boolean is6bits) {
        int lineWidth = width;
        // send image data to printer
        byte multibyteMask = (byte)(is6bits ? 0x80 : 0x00);
        int bitPackSize = is6bits ? 6 : 8;
        byte bitPack = 0;
        int bitPackOnes = 0;
        int i;

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int x, y;

        // convert image to bit pack package
        for (y = 0; y < height; y++) {
            // Packet layout: a 1 marker bit sits above the pixel bits and moves left once per
            // pixel. With 6-bit packets the marker ends at 0x40 and the six pixels fill bits 5 to
            // 0, first pixel highest. Dark pixels 101010 give 0x6A, and since three is odd, 0x80
            // is added for 0xEA. With 8-bit packets the marker is shifted out of the byte, which
            // then holds eight pixels, first pixel in bit 7.
            bitPack = 2; // start marker 00 000001, already shifted for the first pixel
            bitPackOnes = 0;
            for (x = 0; x < lineWidth; x++) {
                double brightness = getBrightness(data, x, y);
                // Brightness is the HSV value, the largest of R, G and B divided by 255, and alpha
                // is ignored. Pure red therefore counts as light and is left blank, while fully
                // transparent black prints as dark.
                if (brightness <= 0.5) {
                    // keep in mind the possible overflow
                    bitPack++;
                    bitPackOnes++;
                }
                // i is the number of pixel slots left in the current packet after this pixel; 0
                // means the packet is full.
                i = bitPackSize - (x % bitPackSize) - 1;
                if (x + 1 == lineWidth) {
                    if (i > 0) {
                        // This left-aligns the short last packet of a line. With width 20 and
                        // 8-bit packets, the last four pixels land in bits 7 to 4 and the low bits
                        // stay zero. A line therefore takes ceil(width / 8) bytes, 48 for 384
                        // pixels.
                        bitPack <<= i;
                    }
                }

                if (i == 0 || x == lineWidth - 1) { // need to terminate a packet
                    if ((bitPackOnes & 1) != 0) {
                        // The mask is 0 in 8-bit mode, so parity changes nothing there.
                        bitPack |= multibyteMask; // odd number of 1s
                    }
                    byteArrayOutputStream.write(bitPack);
                    // The shift below turns this into 2, the same state a new line starts with.
                    bitPack = 1; // start with 00 000001 to indicate start of
                    // package
                    bitPackOnes = 0;
                }
                bitPack <<= 1;
            }

            // process the Y axis
            if (is6bits && (lineWidth < MAX_WIDTH || y + 1 == height)) {
                // terminate line: 0xA9 after the last line, 0x21 otherwise
                byte b = (byte)(y + 1 == height ? 0xA9 : 0x21);
                // Only 6-bit mode ends lines. A full 384-pixel line gets a terminator only when it
                // is the last line.
                byteArrayOutputStream.write(b);
            }
        }

        // This goes through the chunked sendData. A 384x240 logo is 11520 bytes and goes out as 11
        // writes of 1000 bytes and one of 520, each followed by a 357 ms pause, about 4.3 s in
        // all.
        return sendData(byteArrayOutputStream.toByteArray());
    }

    /**
     * Gets pixel brightness.
     *
     * @param data the bitmap data with the image.
     * @param x, y the x and y coordinates of the pixel whose HSV data is needed.
     * @return the brightness of the pixel, represented as a float value.
     */
    private float getBrightness(Bitmap data, int x, int y) {
        return getColorHSV(data, x, y, 2);
    }

    /**
     * Gets color from HSV scheme.
     *
     * @param data     the bitmap data with the image
     * @param x, y     the x and y coordinates of the pixel whose HSV data is needed
     * @param position the position of the chosen data, 2 is for brightness.
     * @return the chosen HSV component, represented as a float value
     */
    private float getColorHSV(Bitmap data, int x, int y,
                              int position) {
        float[] hsv = new float[3];
        Color.colorToHSV(data.getPixel(x, y), hsv);
        return hsv[position];
    }

    /**
     * Set font and size.
     *
     * @param size  the font size, 0 - 255; values below 1 are raised to 1,
     *              values above 8 are truncated to 8.
     * @param table the font table, 0 - 255; values above 64 are truncated to 64.
     * @return 0 on success, -4 if given invalid input data.
     */
    public int setFont(int size, int table) {
        // Check if values passed are valid
        if ((size < 0) || (size > 255) || (table < 0) || (table > 255)) {
            return Constants.VMF_ERROR.VMF_INVALID_PARAM;
        }
        // Correct values that are out of range.
        size = Math.min(size, 8); // no more than 8
        size = Math.max(1, size); // no less than 1
        table = Math.min(table, 64); // no more than 64!!

        // Size and table are written with no separator. Size is clamped to one digit, so the first
        // digit after 'l' is always the size: size 8 with table 12 sends "l812;".
        return client.sendData(buildCommand("l%d%d;", size, table));
    }

    /**
     * Send string to the printer, encoded as ISO-8859-1.
     *
     * @param data the data to be sent.
     * @return the integer result code. 0 succeeded, non-zero failed.
     */
    public int sendString(String data) {

        int retValue = 0;

        try {
            retValue = client.sendData(data.getBytes("ISO-8859-1"));
        } catch (UnsupportedEncodingException e) {
            retValue = Constants.VMF_ERROR.VMF_FAIL;
        }

        return retValue;
    }

    /**
     * Helper method used to send data to the printer in chunks of 1000 bytes.
     *
     * @param data    the data to be sent.
     * @return the result of the last client.sendData() call.
     */
    public int sendData(byte[] data) {
        int temp = Constants.VMF_ERROR.VMF_FAIL;
        if (data.length > 1000) {
            byte[] tempData;
            int tempLength = 1000;
            // The loop runs length / 1000 + 1 times: 2500 bytes go as 1000, 1000 and 500, each
            // followed by a 357 ms pause. Only the last result is returned.
            for (int i = 0; i <= data.length / 1000; i++) {
                if (data.length - i * 1000 < 1000) {
                    tempLength = data.length - i * 1000;
                }
                tempData = new byte[tempLength];
                System.arraycopy(data, i * 1000, tempData, 0, tempLength);
                temp = client.sendData(tempData);
                try {
                    Thread.sleep(357);
                } catch (InterruptedException e) {
                    Log.e("vmfPrtText()", "InterruptedException: " + e);
                }
            }

        } else {
            temp = client.sendData(data);
        }
        return temp;

    }

    /**
     * Inner method used to process the commands embedded in the text sent to the printer.
     *
     * @param command the command to be processed.
     * @return 0 if the command could not be matched with any of the supported commands
     * or could not be parsed; result of the command that was performed otherwise.
     */
    private int processCommand(String command) {
        int retValue = 0;
        try {
            // An ESC followed directly by '$' gives an empty command. charAt(0) then throws, and
            // the catch below turns this, like any malformed number, into a silent 0. A bad
            // embedded command never stops the rest of the text.
            switch (command.charAt(0)) {
                case '*':
                    // A lone "*" throws on charAt(1) and is ignored the same way.
                    if (command.charAt(1) == 'N') {
                        // *N prints the stored logo
                        retValue = this.printLogo(0);
                    }
                    break;
                // Double wide mode ON
                case 'D':
                    retValue = setDoubleWidthMode();
                    break;
                // Double wide mode OFF
                case 'd':
                    retValue = cancelDoubleWidthMode();
                    break;
                // Eject lines
                case 'L':
                    retValue = ejectLines(Integer.parseInt(command.substring(1)));
                    break;
                // Feed paper / reverse paper
                case 'l':
                    int mm = Integer.parseInt(command.substring(1));
                    // Zero and negative values go to reversePaper: "l-5" reverses 5 mm, and "l0"
                    // sends a reverse of 0.
                    if (mm > 0) {
                        retValue = forwardPaper(mm);
                    } else {
                        retValue = reversePaper(mm * (-1));
                    }
                    break;
                // Font, size
                case 'F':
                    // The format is F<table>,<size>: "F2,3" selects table 2 at size 3. Without a
                    // comma, indexOf gives -1, parsing the whole text fails, and the command is
                    // dropped.
                    int size = Integer.parseInt(command.substring(command
                        .indexOf(",") + 1));
                    int table = Integer.parseInt(command.substring(
                        1, command.indexOf(",")));
                    retValue = setFont(size, table);
                    break;
                default:
                    // unsupported command is ignored
                    break;
            }
        } catch (Exception e) {
            // numberformatexception or index out of range exception, return
            // zero
        }

        return retValue;
    }

    /**
     * Shifts paper forward for x mm.
     *
     * @param mm the number of mm the paper will be shifted forward.
     * @return Returns 0 on success, otherwise the result of sending the command.
     */
    public int forwardPaper(int mm) {
        return client.sendData(buildCommand("b%d,1;", mm));
    }

    /**
     * Shifts paper back for x mm.
     *
     * @param mm the number of mm the paper will be shifted backwards.
     * @return Returns 0 on success, otherwise the result of sending the command.
     */
    public int reversePaper(int mm) {
        return client.sendData(buildCommand("b%d,2;", mm));
    }

    /**
     * Inner method that sets the number of characters per line.
     *
     * @param number the number of the characters per line. Greater value makes text smaller.
     * @return Returns 0 on success, otherwise the result of sending the command.
     */
    private int setCharactersPerLine(int number) {
        return client.sendData(buildCommand("F%d;", number));
    }
}
