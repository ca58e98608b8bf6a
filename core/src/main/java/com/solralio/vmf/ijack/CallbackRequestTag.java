/*
 * Holds integer constants for callback exchanges; IJackMessage.isCallBackRequest compares a
 * payload's first byte with EMV_CALLBACK_REQUEST_SW1 and its second byte with the three
 * EMV_*_REQUEST values.
 */
package com.solralio.vmf.ijack;

public interface CallbackRequestTag
{
    // Callback request tags that library expect 
    public static final int MECH_INFO = 0xbf01;
    public static final int AMOUNT_CONF = 0xbf02;
    public static final int LOG_HOT_LIST = 0xbf03;
    public static final int REDUCE_CAND = 0xbf04;
    public static final int DOM_APPS = 0xbf05;
    public static final int LOCAL_CHECKS = 0xbf06;
    public static final int DCC = 0xbf07;
    public static final int TRACE =0xbf7f;
    public static final int NO_REQUEST = 0xffff;
    
    public static final int CLA = 0x92;
    public static final int ERROR = 0x00;
    /**
     * This is compared with the payload's first byte after it is masked to 0–255, so 0x91 matches
     * even though a Java byte holding it is negative.
     */
    public static final int EMV_CALLBACK_REQUEST_SW1 = 0x91;  
    public static final int EMV_TRANSACTION_REQUEST = 0x01;
    public static final int EMV_EXTERNAL_CARD_READER_REQUEST = 0x02;
    public static final int EMV_TRACE_DATA_FOLLOWS_REQUEST = 0xff;

}
