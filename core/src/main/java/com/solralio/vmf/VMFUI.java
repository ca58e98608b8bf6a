/*
 * Handles UI requests that arrive from the VX600 and builds the later reply to each one. process
 * passes a request to vmfUIRequest. That method saves the request's addresses, swapped, and gives
 * its octet-string payload to the listener. buildUIResponseData then addresses the reply with
 * those saved values, so it always answers the most recent request.
 */
package com.solralio.vmf;

import com.solralio.vmf.api.VMF;

import java.util.Arrays;

class VMFUI {
    private static final String TAG = "VMFUI";

    private VMF.UIReqListener mUIReqListener;

    /**
     * These are the reply addresses: the request's destination becomes the reply's source, and its
     * source becomes the reply's destination. Only the latest request is kept, so a second request
     * before the reply overwrites them.
     */
    private int lastSourceId;
    private int lastDestinationId;

    public int process(Message messageIn, Message messageOut) {
        // Any instruction other than VMF_UI_REQUEST returns -5 and leaves messageOut untouched.
        int retValue = -5;

        switch (messageIn.getInstruction()) {
            case Constants.VMF_UI_INSTRUCTION.VMF_UI_REQUEST:
                retValue = vmfUIRequest(messageIn);
                break;
        }

        return retValue;
    }

    /**
     * Handles a UI request from the VX600: remembers its addresses for the response
     * and passes the request data to the listener.
     * @param messageIn Incoming UI request
     * @return Always 0.
     */
    private int vmfUIRequest(Message messageIn) {
        Decoder decoder = new Decoder(messageIn.getData());
        // The addresses are stored before decoding, so even a request that fails to decode changes
        // where the next reply goes.
        lastSourceId = messageIn.getDestinationId();
        lastDestinationId = messageIn.getSourceId();

        // A decode failure or an exception from the listener is only logged, and the decoder is
        // still closed below.
        try {
            byte []transactionData = decoder.getOctetString();
            Log.d(TAG, "vmfUIRequest length: " + messageIn.getLength());
            Log.d(TAG, "vmfUIRequest data: " + Arrays.toString(transactionData));
            if (mUIReqListener != null) {
                mUIReqListener.onReceive(transactionData);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in UI request.");
        }
        decoder.close();
        return 0;
    }

    public void buildUIResponseData(byte[] uiResponseData, Message message) {
        Encoder encoder = new Encoder();

        message.setDestinationId(lastDestinationId);
        message.setSourceId(lastSourceId);
        message.setType(Constants.VMF_MSG_CLASSES.VMF_CLA_REQ_UI);
        message.setInstruction(Constants.VMF_UI_INSTRUCTION.VMF_UI_REQUEST);

        // The length is always encoded. With an empty array only that value is sent, which gives
        // the empty response.
        encoder.encode(uiResponseData.length);
        if (uiResponseData.length > 0) {
            encoder.encodeOctetString(uiResponseData);
        }
        message.setData(encoder.getEncodedData());
        encoder.close();
    }

    /**
     * Set UI request listener
     *
     * @param listener UI request listener
     */
    public void setUIReqListener(VMF.UIReqListener listener) {
        mUIReqListener = listener;
    }
}
