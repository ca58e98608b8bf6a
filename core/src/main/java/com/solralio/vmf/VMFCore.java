package com.solralio.vmf;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.solralio.vmf.api.VMF;
import com.solralio.vmf.ijack.IJackClient;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Class containing implementation of VMF APIs.
 * @hide
 */
public class VMFCore  {
    private static final String TAG = "VMFCore";

    private Timer timer;
    private VxBTClient commandBluetoothClient;
    private CommandConnectionListener commandConnectionListener;

    private volatile boolean appLinkPendingResponse;
    private TimerTask appLinkReceiverTimerTask;
    private VMF.AppLinkListener appLinkListener;
    private int appId;

    private boolean barcodePendingResponse;
    private TimerTask barcodeReceiverTimerTask;
    private VMF.BarcodeListener barcodeListener;

    private VMFComm vmfComm;
    private VMFUI   vmfUI;
    private VMFBTPrinter vmfPrinter;
    private VMFUpdate vmfUpdate;
    private IJackClient iJackClient = null;
    private Printer printer = null;

    public String getVersionLibPrt() {
        return vmfPrinter.getVersionLib();
    }

    /**
     * VMFCore constructor.
     */
    public VMFCore() {
        // Non-daemon timer thread shared by the APP Link and barcode timeouts. Timeout callbacks
        // run on this thread, not the caller's.
        timer = new Timer("Timer", false);

        commandBluetoothClient = new VxBTClient();

        vmfComm = new VMFComm();
        vmfUI = new VMFUI();

        // printerDriverManager is set by the static block below, which runs before any instance is
        // built. When the printer module could not be loaded, the Bluetooth printer wrapper gets
        // null.
        printer = (printerDriverManager == null) ? null : printerDriverManager.getRegisteredPrinters()[0];
        vmfPrinter = new VMFBTPrinter(printer);
        vmfUpdate = new VMFUpdate();

        commandConnectionListener = new CommandConnectionListener();
        // The data receiver is installed once here. Connection listeners, by contrast, are reset
        // on every connectVx600 call.
        commandBluetoothClient.setDataReceiverListener(new CommandDataReceiver());
    }

    /**
     * Connect to VX600, first try to connect to PWM iRDA, then to PWM sRDA.
     *
     * @param activity Activity
     * @param listener Connection listener
     * @param appId 1 <= APP ID <= 127,
     * @return 0 if connected or the connection was started, an error code otherwise.
     */
    public int connectVx600(Activity activity, VMF.ConnectionListener listener, int appId) {
        int retValue = Constants.VMF_ERROR.VMF_FAIL;

        // An invalid APP ID reports failure to the listener and returns -2 without touching the
        // connection.
        if(appId < 1 || appId > 127) {
            Log.e(TAG, "connectVx600: Invalid APP ID. Valid range: 1 to 127.");
            if (listener != null) {
                listener.onConnectionFailed();
            }
        }
        else  if (commandBluetoothClient.isConnected()) {
            Log.w(TAG, "connectVx600: Already connected.");
            if (listener != null) {
                listener.onConnectionEstablished();
            }
            retValue = 0;
        }
        else {
            this.appId = appId;

            // Clears listeners from earlier attempts so that only the internal handler and this
            // caller are notified. The internal handler is registered before the caller's
            // listener.
            commandBluetoothClient.removeConnectionListeners();
            commandBluetoothClient.addConnectionListener(commandConnectionListener);
            commandBluetoothClient.addConnectionListener(listener);

            // The sRDA device is tried only if the iRDA connect returns non-zero. The second
            // result is returned as is.
            retValue = commandBluetoothClient.connect(activity, Constants.VMF_BT_NAMES.VX_IAP);
            if (retValue != 0) {
                retValue = commandBluetoothClient.connect(activity, Constants.VMF_BT_NAMES.VX_SPP);
            }
        }
        return retValue;
    }

    /**
     * Check connection to VX600
     * @return Returns <code>TRUE</code> if connected, <code>FALSE</code> otherwise.
     */
    public boolean isVx600Connected() {
        boolean retValue = false;

        if ((commandBluetoothClient != null) && (commandBluetoothClient.isConnected())) {
            retValue = true;
        }
        return retValue;
    }

    /**
     * Disconnect VX600.
     * @return Returns 0 if succeeded, -2 if an APP Link response with a timeout is pending or there
     *         is no client.
     */
    public int disconnectVx600() {
        int retResult = 0;

        // Disconnect is refused with -2 while an APP Link response with a timeout is pending. A
        // request sent without a timeout would otherwise block it for good.
        if ((appLinkPendingResponse == false || appLinkReceiverTimerTask == null) && commandBluetoothClient != null) {
            commandBluetoothClient.disconnect();
            // A request left without a timeout gets no reply on this link.
            appLinkPendingResponse = false;
        }
        else {
            retResult = Constants.VMF_ERROR.VMF_FAIL;
        }
        // The barcode pending flag is cleared whether or not the disconnect happened, so later
        // barcode requests are not blocked with -2.
        barcodePendingResponse = false;
        return retResult;
    }

    /**
     * Upload available update package to VX600.
     *
     * @param ctx Application context
     * @return <code>TRUE</code> if succeeded, <code>FALSE</code> otherwise.
     */
    public boolean uploadUpdateToVX600(Context ctx) {
        return vmfUpdate.vmfUploadUpdateToVX600(ctx);
    }

    /**
     * Instruct VX600 to install latest update.
     *
     * @return <code>TRUE</code> if succeeded, <code>FALSE</code> otherwise.
     */
    public boolean installVx600Update() {
        return vmfUpdate.vmfInstallUpdate();
    }

    /**
     * Check if there any update available for VX600.
     *
     * @param ctx Application context
     * @return -1 if the VX600 version is not known yet, 0 if no update package is available,
     *         1 if the VX600 is up to date, 2 if a new update is available.
     */
    public int checkForUpdateVx600(Context ctx) {
        return vmfUpdate.checkForUpdate(ctx);
    }

    /**
     * Add listener for UPDATE service
     *
     * @param updateListener Update listener
     */
    public void setUpdateListener(VMF.UpdateListener updateListener) {
        vmfUpdate.setUpdateListener(updateListener);
    }

    /**
     * Connect to VFI Bluetooth printer.
     *
     * @param activity Activity
     * @param listener Connection listener
     * @return Returns 0 if connection is established.
     */
    public int connectBTPrinter(Activity activity, VMF.ConnectionListener listener) {
        return vmfPrinter.connect(activity, listener);
    }

    /**
     * Check connection to the Bluetooth printer.
     *
     * @return Returns <code>TRUE</code> if connected, <code>FALSE</code> otherwise.
     */
    public boolean isBTPrinterConnected() {
        boolean retValue = false;

        if ((vmfPrinter != null) && (vmfPrinter.isConnected())) {
            retValue = true;
        }
        return retValue;
    }

    /**
     * Print data to connected Bluetooth printer.
     *
     * @param data Printer data stream.
     * @return <b>0</b> if succeeded, an error code otherwise.
     */
    public int print(byte[] data) {
        return vmfPrinter.print(data);
    }

    /**
     * Disconnect the printer.
     * @return Returns 0 if disconnected, an error code otherwise
     */
    public int disconnectBTPrinter() {
        return vmfPrinter.disconnect();
    }

    /**
     * Add listener for Bluetooth printer.
     *
     * @param listener Printer data listener
     */
    public void setPrinterListener(VMF.PrinterDataListener listener) {
        vmfPrinter.setPrinterListener(listener);
    }

    /**
     * Writes a raw message without setting the pending flag or starting a timer. Replies to it are
     * therefore dropped by processCommandResult.
     */
    private int sendAppLink(int destinationId, int sourceId, int messageType, int instruction, byte[] data, boolean noHeader) {
        Message message = new Message(destinationId, sourceId, messageType, instruction, data, noHeader);
        return commandBluetoothClient.writeCommandData(message);
    }

    /**
     * APP Link send
     *
     * @param destinationId Destination application ID.
     * @param data  Data to be send to the destination application.
     * @param timeout Response timeout in milliseconds, no timeout if 0.
     * @return Returns 0 if succeeded, an error code otherwise
     */
    public int sendAppLink(int destinationId, byte[] data, long timeout) {
        int retValue = Constants.VMF_ERROR.VMF_FAIL;

        // Oversized payloads are rejected with -4 before the destination is checked.
        if (data.length > Constants.VMF_MAX_BUFFER_SIZE) {
            return Constants.VMF_ERROR.VMF_INVALID_PARAM;
        }

        if (destinationId < 128 || destinationId > 253) {
            retValue = Constants.VMF_ERROR.VMF_INVALID_PARAM;
            Log.w(TAG, "The destination id is not in the range between 128 and 253");
        }
        else {
            // Only one APP Link request may be in flight. While one is pending, -2 is returned and
            // nothing is sent.
            if (appLinkPendingResponse == false) {
                Message message = null;
                if (destinationId != Constants.VMF_BARCODE_ID) {
                    message = new Message(destinationId, this.appId, 129, 1, data, false);
                }
                else {
                    message = new Message(destinationId, this.appId, 130, 1, data, false);
                }
                retValue = commandBluetoothClient.writeCommandData(message);
                // The pending state starts only after a successful write. With timeout 0 no task
                // is scheduled, so the flag clears only on a reply or a disconnect, which is then
                // allowed.
                if (retValue == 0) {
                    startAppLinkTimer(timeout);
                }
                else {
                    appLinkPendingResponse = false;
                }
            }
        }

        return retValue;
    }

    /**
     * Set scanner mode to level trigger mode
     *
     * @return 0 if the request was sent, -2 if a barcode request is still pending,
     *         otherwise the error code of the write.
     */
    public int barSetLevel() {
        return barSetTrigger(Constants.VMF_BAR_TRIGGER_MODE.BCS_BUTTON_LEVEL);
    }

    /**
     * Set scanner mode to one shot
     *
     * @return 0 if the request was sent, -2 if a barcode request is still pending,
     *         otherwise the error code of the write.
     */
    public int barSetLevelOnce() {
        return barSetTrigger(Constants.VMF_BAR_TRIGGER_MODE.BCS_BUTTON_LEVEL_ONCE);
    }

    /**
     * Set scanner mode to edge triggered mode
     *
     * @return 0 if the request was sent, -2 if a barcode request is still pending,
     *         otherwise the error code of the write.
     */
    public int barSetEdge() {
        return barSetTrigger(Constants.VMF_BAR_TRIGGER_MODE.BCS_BUTTON_EDGE);
    }

    /**
     * Set scanner mode to software trigger mode
     *
     * @return 0 if the request was sent, -2 if a barcode request is still pending,
     *         otherwise the error code of the write.
     */
    public int barSetSoft() {
        return barSetTrigger(Constants.VMF_BAR_TRIGGER_MODE.BCS_BUTTON_SOFT);
    }

    /**
     * Set scanner trigger mode to passive mode
     *
     * @return 0 if the request was sent, -2 if a barcode request is still pending,
     *         otherwise the error code of the write.
     */
    public int barSetPassive() {
        return barSetTrigger(Constants.VMF_BAR_TRIGGER_MODE.BCS_BUTTON_PASSIVE);
    }

    /**
     * Payload of four big-endian ints: reserved, request code, size, value. For mode 2 the bytes
     * are 00000000 00000007 00000004 00000002 (16 bytes).
     */
    private int barSetTrigger(int mode) {
        ByteBuffer data = ByteBuffer.allocate(16);
        data.putInt(0); /* Reserved  */
        data.putInt(Constants.VMF_BAR_CMD.BCS_TRIGGER_MODE);
        data.putInt(4);
        data.putInt(mode);
        return sendBarcodeMessage(data.array());
    }

    /**
     * Reset scanner settings to default.
     *
     * @return 0 if the request was sent, -2 if a barcode request is still pending,
     *         otherwise the error code of the write.
     */
    public int barResetFactoryDefaults() {
        // Requests without a value use the 12-byte form: reserved, request code, and size 0.
        ByteBuffer data = ByteBuffer.allocate(12);
        data.putInt(0); /* Reserved */
        data.putInt(Constants.VMF_BAR_CMD.BCS_RESET_FACTORY_DEFAULTS);
        data.putInt(0); /* Size      */
        return sendBarcodeMessage(data.array());
    }

    /**
     * Sets the 1D/2D decoding mode of the scanner.
     *
     * @param mode <b>0</b> or <b>1</b>.
     *
     * @return 0 if the request was sent, -2 if a barcode request is still pending,
     *         -4 if the mode is invalid, otherwise the error code of the write.
     */
    public int barEnable1D2D(int mode) {
        // Only 0 and 1 are accepted. Anything else returns -4 without sending or setting the
        // pending flag.
        if (mode >= 0 && mode <= 1) {
            ByteBuffer data = ByteBuffer.allocate(16);
            data.putInt(0); /* Reserved */
            data.putInt(Constants.VMF_BAR_CMD.BCS_ENABLE_1D2D);
            data.putInt(4); /* Size      */
            data.putInt(mode);
            return sendBarcodeMessage(data.array());
        }

        return Constants.VMF_ERROR.VMF_INVALID_PARAM;
    }

    /**
     * Sets the message format for the barcode event.
     *
     * @param format <b>0</b> or <b>1</b>.
     * @return 0 if the request was sent, -2 if a barcode request is still pending,
     *         -4 if the format is invalid, otherwise the error code of the write.
     */
    public int barMessageFormat(int format) {
        if (format >= 0 && format <= 1) {
            ByteBuffer data = ByteBuffer.allocate(16);
            data.putInt(0); /* Reserved */
            data.putInt(Constants.VMF_BAR_CMD.BCS_SET_MESSAGE_FORMAT);
            data.putInt(4); /* Size      */
            data.putInt(format);
            return sendBarcodeMessage(data.array());
        }

        return Constants.VMF_ERROR.VMF_INVALID_PARAM;
    }

    /**
     * Start barcode scanning.
     *
     * @return 0 if the request was sent, -2 if a barcode request is still pending,
     *         otherwise the error code of the write.
     */
    public int barStartScan() {
        ByteBuffer buffer = ByteBuffer.allocate(12);
        buffer.putInt(0); /* Reserved */
        buffer.putInt(Constants.VMF_BAR_CMD.BCS_START_SCAN);
        buffer.putInt(0); /* Size      */
        return sendBarcodeMessage(buffer.array());
    }

    /**
     * Sends a barcode request to the service and starts the response timer.
     *
     * @return 0 if the request was sent, -2 if a barcode request is still pending,
     *         otherwise the error code of the write.
     */
    private int sendBarcodeMessage(byte[] data) {
        // Responses to these requests come from source 254 and are handled as barcode replies in
        // processCommandResult.
        int retValue = Constants.VMF_ERROR.VMF_FAIL;

        if (barcodePendingResponse == false) {
            // The timer starts before the write. If the write fails, the request still counts as
            // pending until the 2000 ms timeout fires and the listener gets the timeout payload.
            startBarcodeTimer(2000L);

            Message message = new Message(Constants.VMF_BARCODE_ID, appId, Constants.VMF_MSG_CLASSES.VMF_CLA_CMD_BC, 1, data, false);
            retValue = commandBluetoothClient.writeCommandData(message);
        }
        return retValue;
    }

    /**
     * Stop scanner
     *
     * @return 0 if the request was sent, -2 if a barcode request is still pending,
     *         otherwise the error code of the write.
     */
    public int barAbortScan() {
        ByteBuffer buffer = ByteBuffer.allocate(12);
        buffer.putInt(0); /* Reserved */
        buffer.putInt(Constants.VMF_BAR_CMD.BCS_ABORT_SCAN);
        buffer.putInt(0); /* Size      */
        return sendBarcodeMessage(buffer.array());
    }

    /**
     * Get scanner version
     *
     * @return 0 if the request was sent, -2 if a barcode request is still pending,
     *         otherwise the error code of the write.
     */
    public int barGetVersion() {
        ByteBuffer data = ByteBuffer.allocate(12);
        data.putInt(0); /* Reserved  */
        data.putInt(Constants.VMF_BAR_CMD.BCS_APPLICATION_VERSION);
        data.putInt(0); /* Size      */
        return sendBarcodeMessage(data.array());
    }

    /**
     * Marks the request pending and cancels any earlier task so that only one timeout is ever
     * armed. A timeout of 0 or less schedules nothing.
     */
    private void startAppLinkTimer(long timeout) {
        appLinkPendingResponse = true;
        stopTimer(appLinkReceiverTimerTask);
        appLinkReceiverTimerTask = null;
        if (timeout > 0) {
            appLinkReceiverTimerTask = new AppLinkTimerTask();
            timer.schedule(appLinkReceiverTimerTask, timeout);
        }
    }

    /**
     * Clears the pending flag and tells whether it was set, so that a reply and a timeout can't
     * both take one request.
     */
    private synchronized boolean clearAppLinkPending() {
        boolean wasPending = appLinkPendingResponse;
        appLinkPendingResponse = false;
        return wasPending;
    }

    private void startBarcodeTimer(long timeout) {
        barcodePendingResponse = true;
        stopTimer(barcodeReceiverTimerTask);
        if (timeout > 0) {
            barcodeReceiverTimerTask = new BarcodeTimerTask();
            timer.schedule(barcodeReceiverTimerTask, timeout);
        }
    }

    /**
     * purge drops cancelled tasks from the timer queue so repeated requests do not accumulate
     * them.
     */
    private void stopTimer(TimerTask timerTask) {
        if (timerTask != null) {
            timerTask.cancel();
        }
        timer.purge();
    }

    /**
     * Class for handling Bluetooth connection state changes.
     */
    private class CommandConnectionListener implements VMF.ConnectionListener {
        @Override
        public void onConnectionEstablished() {
            // Order matters: the raw string is sent first, then the channels are opened, then the
            // registration message to ID 255 is written.
            commandBluetoothClient.sendData("=o2");
            commandBluetoothClient.openChannels();
            sendAppLink(Constants.VMF_GATEWAY_ID, appId, Constants.VMF_MSG_CLASSES.VMF_CLA_CMD_GW, 1, null, false);
        }

        @Override
        public void onConnectionFailed() {
        }

        @Override
        public void onDisconnected(String deviceName) {
            // Only APP Link state is reset here. Barcode state and its timer are left as they are.
            stopTimer(appLinkReceiverTimerTask);
            appLinkPendingResponse = false;
            commandBluetoothClient.closeChannels();
        }
    }

    /**
     * Class for receiving data from Vx600 device.
     */
    private class CommandDataReceiver implements VxBTClient.CommandDataReceiverListener {
        @Override
        public void onReceived(int channel, Message message) {
            Log.d("DataReceiver", "Data In: " + Arrays.toString(message.getRawMessage()));
            // Replies arrive on channel 0x32 and requests from the device on 0x34. Other channels
            // are ignored.
            switch (channel) {
                case Constants.VMF_CHANNELS.CMD_CHANNEL:
                    processCommandResult(message);
                    break;
                case Constants.VMF_CHANNELS.RMT_CHANNEL:
                    processRemoteResult(message);
                    break;
                default:
                    break;
            }
        }

        /*
         * Handles responses from the service (ID 254) and from applications.
         */
        private void processCommandResult(Message message) {
            int sourceId = message.getSourceId();
            int messageType = message.getType();
            byte []data = message.getData();

            // Any source other than 254 counts as an APP Link reply, including the update service
            // at 253.
            if (sourceId != Constants.VMF_BARCODE_ID) {
                // The timer is stopped before the pending check, so even an unexpected reply
                // cancels a stale timeout task.
                stopTimer(appLinkReceiverTimerTask);
                // Replies with no request pending are dropped.
                if (!clearAppLinkPending()) {
                    return;
                }

                if (sourceId == Constants.VMF_UPDATER_ID) {
                    try {
                        vmfUpdate.vmfUpdateProcess(message);
                    } catch (IOException e) {
                        Log.d(TAG, "Problem while updating Vx600.");
                    }
                }
                else if ((messageType == Constants.VMF_MSG_CLASSES.VMF_CLA_CMD_GW) || (messageType == Constants.VMF_MSG_CLASSES.VMF_CLA_CMD_APP)) {
                    if (appLinkListener != null) {
                        appLinkListener.onResponse(data, false);
                    }
                }
            }
            else {
                stopTimer(barcodeReceiverTimerTask);
                barcodePendingResponse = false;

                if (barcodeListener != null) {
                    // NOTE: The first 12 bytes are a reserved header and are skipped.
                    if (data != null && data.length >= 12) {
                        barcodeListener.onReceive(Arrays.copyOfRange(data, 12, data.length));
                    }
                    else {
                        // Missing or short payloads still complete the request with an empty
                        // array, so the listener hears once per reply.
                        barcodeListener.onReceive(new byte[0]);
                    }
                }
            }
        }

        /**
         * Dispatches a remote request to the VMF, printer or UI handler and sends back its reply, if any.
         */
        private void processRemoteResult(Message messageIn) {
            // A reply is written only if the handler filled messageOut. UI requests leave it empty
            // and are answered later through sendUIResponseData.
            Message messageOut = new Message();

            switch(messageIn.getType()) {
                case Constants.VMF_MSG_CLASSES.VMF_CLA_REQ_COM:
                    vmfComm.process(messageIn, messageOut);
                    break;
                case Constants.VMF_MSG_CLASSES.VMF_CLA_REQ_PRT:
                    vmfPrinter.process(messageIn, messageOut);
                    break;
                case Constants.VMF_MSG_CLASSES.VMF_CLA_REQ_UI:
                    vmfUI.process(messageIn, messageOut);
                    break;
                default:
                    break;
            }

            if (messageOut.getLength() > 0) {
                commandBluetoothClient.writeRemoteData(messageOut);
            }
        }
    }

    /**
     * Class for handling APP Link timeout.
     */
    private class AppLinkTimerTask extends TimerTask {
        @Override
        public void run()  {
            // Clears the pending flag so a new APP Link request can be sent. The listener gets
            // null data with the timeout flag set, unless a reply has already taken the request.
            if (clearAppLinkPending() && appLinkListener != null) {
                appLinkListener.onResponse(null, true);
            }
        }
    }

    /**
     * Class for handling Barcode timeout.
     */
    private class BarcodeTimerTask extends TimerTask {
        @Override
        public void run()  {
            barcodePendingResponse = false;

            if (barcodeListener != null) {
                // A timeout is reported through onReceive with this fixed two-byte array, not
                // through a separate callback, so listeners must tell it apart from scan data.
                barcodeListener.onReceive(new byte[]{27, 22});
            }
        }
    }

    /**
     * Add connection listener.
     *
     * @param listener Connection listener
     */
    public void addConnectionListener(CommandConnectionListener listener) {
        commandBluetoothClient.addConnectionListener(listener);
    }

    /**
     * Add listener for APP Link receive.
     *
     * @param appLinkReceiverListener APP Link listener
     */
    public void setAppLinkListener(VMF.AppLinkListener appLinkReceiverListener) {
        this.appLinkListener = appLinkReceiverListener;
    }

    /**
     * Add listener for Barcode reader receive.
     *
     * @param barcodeListener Barcode listener
     */
    public void setBarcodeListener(VMF.BarcodeListener barcodeListener) {
        this.barcodeListener = barcodeListener;
    }

    /**
     * Connect to the iJack device.
     *
     * @param context Context
     * @param iJackReceiverListener iJack receive listener
     * @return Result of the iJack client connect.
     */
    public int connectIJack(Context context, VMF.IJackReceiverListener iJackReceiverListener) {
        // Each call disconnects the previous client and replaces it.
        if (iJackClient != null) {
            iJackClient.disconnect();
        }
        iJackClient = new IJackClient(iJackReceiverListener);
        return iJackClient.connect(context);
    }

    public int disconnectIJack() {
        // -11 means connectIJack has not been called.
        int retValue = -11;
        if (iJackClient != null) {
            retValue = iJackClient.disconnect();
        }
        return retValue;
    }

    public int sendIJack(byte []arrData) {
        int retValue = -11;
        if (iJackClient != null) {
            retValue = iJackClient.send(arrData);
        }
        return retValue;
    }

    public int calibrateAudio(boolean bPermanent) {
        int retValue = -11;
        if (iJackClient != null) {
            retValue = iJackClient.calibrateAudio(bPermanent);
        }
        return retValue;
    }

    /**
     * Adds a listener for UI requests.
     *
     * @param listener UI request listener
     */
    public void setUIReqListener(VMF.UIReqListener listener) {
        vmfUI.setUIReqListener(listener);
    }

    /**
     * Sends the response data to a specific UI request.
     * If the response data size is 0, an empty response is sent.
     *
     * @return 0 if response is successfully sent, an error code otherwise.
     * @param uiResponseData Response data
     */
    public int sendUIResponseData(byte[] uiResponseData) {
        // A null response gives -4 and no connection gives -8. An empty array is allowed and sends
        // an empty response.
        int result = Constants.VMF_ERROR.VMF_FAIL;
        if (uiResponseData == null) {
            result = Constants.VMF_ERROR.VMF_INVALID_PARAM;
        } else if (!isVx600Connected()) {
            result = Constants.VMF_ERROR.VMF_NO_LINK;
        } else {
            Message messageOut = new Message();
            vmfUI.buildUIResponseData(uiResponseData, messageOut);
            result = commandBluetoothClient.writeRemoteData(messageOut);
        }
        return result;
    }

    /**
     * Sends the response data to a specific UI request.
     * If the response data size is 0, an empty response is sent.
     *
     * @return 0 if response is successfully sent, an error code otherwise.
     * @deprecated use {@link #sendUIResponseData(byte[])}
     */
    @Deprecated
    public int sendUIResponseData(int destAppId, int srcAppId, byte[] uiResponseData) {
        // The IDs are only range-checked. The message is addressed from the last UI request, as in
        // the non-deprecated overload.
        int result = Constants.VMF_ERROR.VMF_INVALID_PARAM;
        if (destAppId < 128 || destAppId > 253) {
            Log.e(TAG, "sendUIResponseData: Invalid destination ID. Valid range: 128 to 253.");
        } else if (srcAppId < 1 || srcAppId > 127) {
            Log.e(TAG, "sendUIResponseData: Invalid source ID. Valid range: 1 to 127.");
        } else {
            result = sendUIResponseData(uiResponseData);
        }
        return result;
    }

    /**
     * The new client does not get the data receiver that the constructor installed.
     */
    protected void setCommandBluetoothClient(VxBTClient commandBluetoothClient) {
        this.commandBluetoothClient = commandBluetoothClient;
    }

    private static PrinterDriverManager printerDriverManager;

    static {
        try {
            // Any failure to load or instantiate the class leaves printerDriverManager null.
            Class<? extends PrinterDriverManager> klass = (Class<? extends PrinterDriverManager>)
                    Class.forName("com.solralio.vmf.ImplPrinterDriverManager");
            printerDriverManager = klass.newInstance();
        } catch (Exception e) {
            Log.w("BridgeManager", "The Printer module is not available!");
        }
    }

    public String[] getRegisteredPrinterNames() {
        // Without the printer module no printer is registered.
        return (printerDriverManager == null) ? new String[0] : printerDriverManager.getRegisteredPrinterNames();
    }

    public int selectPrinter(String name) {
        int result = Constants.VMF_ERROR.VMF_INVALID_PARAM;
        // Unknown names, and any name without the printer module, return -4 and leave the current
        // printer unchanged.
        Printer newPrinter = (printerDriverManager == null) ? null : printerDriverManager.getPrinterByName(name);
        if (newPrinter != null) {
            printer = newPrinter;
            vmfPrinter.setPrinter(printer);
            result = 0;
        }
        return result;
    }

    public Printer getPrinter() {
        return printer;
    }

    public void setPrinter(Printer printer) {
        // Unlike selectPrinter, this does not pass the printer to the Bluetooth printer wrapper.
        this.printer = printer;
    }

}
