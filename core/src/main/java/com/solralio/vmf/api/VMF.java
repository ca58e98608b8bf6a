package com.solralio.vmf.api;

import android.app.Activity;
import android.content.Context;

import com.solralio.vmf.Constants;
import com.solralio.vmf.Printer;
import com.solralio.vmf.VMFCore;

/**
 * <b>VMF</b> exposes a GUI-less Java interface defining table of methods allowing control and (bi-directional) data
 * exchange between Android Application running on VX600 PA-DSS Android Peripheral Module and an Applications
 * running on the host Android device connected to the peripheral module.
 */
public class VMF {
    /**
     * One VMFCore, created when this class loads, serves every static method. Connection state and
     * listeners are therefore shared by all callers.
     */
    private static VMFCore vmf = new VMFCore();

    /**
     * @param activity : it an activity from which the call is made to connect to PA-DSS module
     * @param listener : this listener is called when PA-DSS module is connected to the device
     * @param appId : application id used for the connection
     * @return - 0 if everything works fine,
     * error number otherwise
     */
    public static int vmfConnectVx600 (Activity activity, ConnectionListener listener, int appId) {
        return vmf.connectVx600(activity,  listener, appId);
    }

    /**
     * This function may be called to indicate if Android device is already connected to PA-DSS module
     * @return true if Android device is already connected to the PA-DSS module, false otherwise
     */
    public static boolean isVx600Connected () {
        return vmf.isVx600Connected();
    }

    /**
     * This function may be called to disconnect Android device from PA-DSS VP1xx accessory
	 * @return integer representing the result of the operation. It can have the following values:
     * 0 on success
     * or error number on failure
     */
    public static int vmfDisconnectVx600() {
        return vmf.disconnectVx600();
    }

    /**
     * This function will upload the update container holding update for accessory Application.
     * @param context Context from which the call is made
     * @return { @code true }     on success,
     *         { @code false }    upon failure
     */
    public static boolean vmfUploadUpdateToVX600(Context context) {
        return vmf.uploadUpdateToVX600(context);
    }

    /**
     * This function prompts VP1xx accessory to install update that has been previously uploaded to it via a call to
     * vmfUploadUpdateToVX600().
     * @return { @code true }  on success,
     *         { @code false } otherwise
     */
    public static boolean vmfInstallVx600Update() {
        return vmf.installVx600Update();
    }

    /**
     * This function check for update availability on accessory.
     * @param context Context from which the call is made
     * @return <ul>
     *         <li>1 - If update is available on accessory.</li>
     *         <li>0 - If update is not available on accessory.</li>
     *         <li>Negative values will be returned in case of any error condition.</li>
     */
    public static int vmfCheckForUpdateVx600(Context context) {
        return vmf.checkForUpdateVx600(context);
    }

    /**
     * @param updateListener if update is available on accessory, it will notify via this listener.
     * It also notifies the status of install request for VX accessory.
     *
     */
    public static void setUpdateListener (UpdateListener updateListener) {
        vmf.setUpdateListener(updateListener);
    }







    /**
     * This function initiates the connection with a Bluetooth printer.
     *
     * @param activity : it an activity from which the call is made to connect Device
     * @param listener : this listener is called when the printer connection status changes
     * @return - 0 if everything works fine,
     * error number otherwise
     */
    public static int vmfConnectBTPrinter (Activity activity, ConnectionListener listener) {
        return vmf.connectBTPrinter (activity, listener);
    }

    /**
     * This function may be called to disconnect from the Bluetooth printer
     * @return result code of the disconnect operation
     */
    public static int vmfDisconnectBTPrinter() {
        return vmf.disconnectBTPrinter();
    }

    /**
     * @return { @code true}     if the Bluetooth printer is already connected,
     *         { @code false}    otherwise
     */
    public static boolean isBTPrinterConnected () {
        return vmf.isBTPrinterConnected();
    }

    /**
     * Send data to the Bluetooth printer that was paired
     * @param data : data to send. Printer should expect ASCII data  (for example, sig line, formatted receipt etc.)
     *               but special control commands also accepted
     * @return - 0 if everything works fine
     *           negative error otherwise
     */
    public static int vmfPrint(byte [] data) {
        return vmf.print(data);
    }

    /**
     * Sends data via AppLink to the given destination
     */
    public static int vmfAppLinkSend (int destinationId, byte[] data, long time_out) {
        // destinationId, data and time_out are passed to VMFCore unchanged.
        return vmf.sendAppLink(destinationId, data, time_out);
    }

    /**
     * Set Listener for AppLink data receiving listener
     * @param appLinkReceiverListener listener that delivers data inside the listener if data were received
     */
    public static void setAppLinkListener (AppLinkListener appLinkReceiverListener) {
        vmf.setAppLinkListener(appLinkReceiverListener);
    }

    /**
     * Set Listener for UI requests
     * @param uiReqListener listener with onReceive to deliver the data
     */
    public static void setUIReqListener(UIReqListener uiReqListener) {
        vmf.setUIReqListener(uiReqListener);
    }

    /**
     * Set Listener for BT printer data receiving listener
     * @param prtListener listener that delivers data inside the listener if data were received
     */
    public static void setPrinterDataListener (PrinterDataListener prtListener) {
        vmf.setPrinterListener(prtListener);
    }

    /**
     * Deprecated! Use sendUIResponseData(data) instead of this
     */
    @Deprecated
    public static int sendUIResponseData (int destId, int srcId, byte [] data) {
        return vmf.sendUIResponseData (destId, srcId, data);
    }

    /**
     * Unlike the deprecated overload, no destination or source id is given here.
     */
    public static int sendUIResponseData (byte [] data){
        return vmf.sendUIResponseData(data);
    }

    public static int vmfBarStartScan()
    {
        // Every barcode call checks the VX600 connection first. If it is down, the call returns -8
        // without reaching VMFCore.
        if(!isVx600Connected())
            return Constants.VMF_ERROR.VMF_NO_LINK;

        return vmf.barStartScan();
    }

    public static int vmfBarAbortScan()
    {
        if(!isVx600Connected())
            return Constants.VMF_ERROR.VMF_NO_LINK;
        return vmf.barAbortScan();
    }

    public static int vmfBarTriggerMode(int trigger)
    {
        if(!isVx600Connected())
            return Constants.VMF_ERROR.VMF_NO_LINK;
        // Only modes 0 (edge), 1 (level) and 4 (level once) are mapped. Any other value returns -4
        // and nothing is sent.
        if(trigger == Constants.VMF_BAR_TRIGGER_MODE.BCS_BUTTON_EDGE)
            return vmf.barSetEdge();
        else if(trigger == Constants.VMF_BAR_TRIGGER_MODE.BCS_BUTTON_LEVEL)
            return vmf.barSetLevel();
        else if(trigger == Constants.VMF_BAR_TRIGGER_MODE.BCS_BUTTON_LEVEL_ONCE)
            return vmf.barSetLevelOnce();
        else
            return Constants.VMF_ERROR.VMF_INVALID_PARAM; // unsupported trigger mode
    }

    public static int vmfBarResetFactoryDefaults()
    {
        if(!isVx600Connected())
            return Constants.VMF_ERROR.VMF_NO_LINK;
        return vmf.barResetFactoryDefaults();
    }

    public static int vmfBarEnable1D2D (int output)
    {
        if(!isVx600Connected())
            return Constants.VMF_ERROR.VMF_NO_LINK;
        // output is passed to VMFCore without a range check here.
        return vmf.barEnable1D2D(output);
    }

    public static int vmfBarMessageFormat (int format)
    {
        if(!isVx600Connected())
            return Constants.VMF_ERROR.VMF_NO_LINK;
        // format is passed to VMFCore without a range check here.
        return vmf.barMessageFormat(format);
    }

    public static int vmfBarGetVersion()
    {
        if(!isVx600Connected())
            return Constants.VMF_ERROR.VMF_NO_LINK;
        return vmf.barGetVersion();
    }

    /**
     * Set Listener for barcode data receiving from VX600 accessory
     * @param barcodeListener listener that delivers the barcode data
     */
    public static void setBarcodeListener (BarcodeListener barcodeListener) {
        vmf.setBarcodeListener(barcodeListener);
    }

    /**
     * This function initiates the connection with the VP1xx card reading IJack device.
     *
     * @param context : context from which the call is made to connect Device
     * @param listener : this listener receives the IJack data and disconnect notifications
     * @return - 0 if everything works fine,
     * error number otherwise
     */
    public static int vmfConnectIJack (Context context, IJackReceiverListener listener) {
        return vmf.connectIJack(context, listener);
    }

    /**
     * This function may be called to disconnect from the IJack device
     * @return result code of the disconnect operation
     */
    public static int vmfDisconnectIJack() {
        return vmf.disconnectIJack();
    }

    /**
     * Sends data to the connected PA-DSS VP1xx IJack reader.
     * Note that the reader may respond with any data or no response to the broadcast message if intended for IJack.
     * @param data byte array
     * @return 0 if successful
     * negative value otherwise
     */
    public static int vmfSendIJack (byte[] data) {
        return vmf.sendIJack(data);
    }

    /**
     * This function is intended to find ijack Link configuration.
     * @param saveConfig : true to save the config during this search,
     *                     false otherwise.
     * @return 0 if search is successful
     * negative value on error
     */
    public static int vmfSearchLinkConfigIJack (boolean saveConfig) {
        // Despite the name, this delegates to VMFCore.calibrateAudio, and saveConfig is passed
        // through unchanged.
        return vmf.calibrateAudio(saveConfig);
    }

    /**
     * @return VMF library version number
     */
    public static String vmfGetVersionLib () {
        // The version is a fixed string; it does not depend on any connection or on VMFCore.
        return Constants.VMF_VERSION;
    }

    public static String [] vmfGetRegisteredPrinterNames(){
        return vmf.getRegisteredPrinterNames();
    }

    /**
     * prt_name goes to VMFCore unchanged.
     */
    public static int vmfSelectPrinter(String prt_name) {
        return vmf.selectPrinter(prt_name);
    }

    public static String vmfPrtGetVersionLib() {
        return vmf.getVersionLibPrt();
    }

    /**
     * The result comes straight from VMFCore.getPrinter.
     */
    public static Printer vmfGetSelectedPrinter() {
        return vmf.getPrinter();
    }


    /**
     * Interface definition for a callback to be invoked when connection status between Android device and PA-DSS
     * VP1xx accessory is changed.
     *
     */
    public interface ConnectionListener {
        /**
         * Called when Android device is connected to the PA-DSS VP1xx accessory.
         */
        void onConnectionEstablished();

        /**
         * Called when Android device is disconnected from PA-DSS VP1xx accessory.
         */
        void onDisconnected(String errorMessage);

        /**
         * Called when Android device failed to connect to PA-DSS VP1xx accessory
         */
        void onConnectionFailed();
    }

    /**
     * Interface definition for a callback to be invoked when data is received from the IJack reader
     *
     */
    public interface IJackReceiverListener {
        /**
         * Called when the IJack reader delivers data
         */
        void onReceived(byte[] data);

        /**
         * Called when the IJack connection is lost
         */
        void onIJackDisconnect();
    }

    /**
     * Interface definition for a callback to be invoked when an AppLink response is delivered
     *
     */
    public interface AppLinkListener {
        /**
         * Called with the response data, or when the wait timed out
         */
        void onResponse(byte[] data, boolean onTimeOut);

    }

    /**
     * Interface definition for a callback to be invoked when barcode data is received by PA-DSS application installed on VX600
     *
     */
    public interface BarcodeListener {

        // Called by VMF on every barcode receivement

        void onReceive(byte[] data);

    }

    /**
     * Interface definition for a callback to be invoked when Printer data is received by VMF.
     *
     */
    public interface PrinterDataListener {

        void onReceive(byte[] data);

    }

    /**
     * Interface definition for a callback to be invoked on accessory update events
     *
     */
    public interface UpdateListener {
        /**
         * Called to notify update is available on accessory
         */
        void onUpdateVersionAvailable(String connectedVersion, String availableVersion);

        /**
         * Called on update for accessory completion
         */
        void onUpdateComplete(boolean status);
    }

    /**
     * Interface definition for a callback to be invoked when a UI request is received
     *
     */
    public interface UIReqListener {

        /**
         * Called by VMF with the received UI request data
         */

        void onReceive(byte[] data);

    }
}
