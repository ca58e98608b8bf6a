/*
 * Connects the PwmLinkProt channel protocol to the Bluetooth client. Outgoing blocks leave through
 * VxBTClient.writeData. Incoming bytes are pushed in by the client through receiveBlock rather
 * than pulled through recv_msg. A one-shot timer, restarted by startTimer and stopped by
 * stopTimer, calls sendBlock when it expires.
 */
package com.solralio.vmf;

import android.util.Log;

import com.solralio.vmf.pwmlink.PwmLinkProt;

import java.util.Timer;
import java.util.TimerTask;

public class VxBTProtocol extends PwmLinkProt {
    private static final String TAG = "VxBTProtocol";
    private static final double TIMEOUT = 1.75; //in secs

    private VxBTClient btClient = null;
    protected Timer timer;
    MsgResponceTimerTask timerTask;

    public VxBTProtocol (VxBTClient client) {
        btClient = client;
    }

    @Override
    protected boolean send_msg(byte[] data) {
        // Reports failure only when writeData returns VMF_FAIL.
        if (btClient.writeData(data) == Constants.VMF_ERROR.VMF_FAIL) {
            return false;
        }
        return true;
    }

    @Override
    protected int recv_msg(byte[] data) {
        // Always reports 0 bytes; incoming data arrives through the client's receiveBlock calls
        // instead.
        return 0;
    }

    public int getDataSize(int channel) {
        // A channel counts only when its bit is set in channel_mask; for example, channel 3 needs
        // bit 0x8. A negative channel, or one without its bit set, reports 0.
        if ((channel >= 0) && ( ((1 << channel) & channel_mask)) != 0) {
            return inQueue.get(channel).size();
        }
        return 0;
    }

    public class MsgResponceTimerTask extends TimerTask {
        @Override
        public void run() {
            timerFired();
        }
    }

    @Override
    public void startTimer (){
        // Each start stops the previous Timer and builds a new non-daemon one whose task fires
        // once after 1750 ms.
        stopTimer();
        timer = new Timer("PWM_LINK_TIMER_START", false);
        timerTask = new MsgResponceTimerTask();
        timer.schedule(timerTask, (long)(1000 * VxBTProtocol.TIMEOUT));
    }

    @Override
    public void stopTimer (){
        // Also works when no timer was ever started; setting timer to null lets the next
        // startTimer build a fresh one.
        if (timerTask != null)
            timerTask.cancel();
        if (timer != null) {
            timer.purge();
            // Ends the timer's thread.
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Runs on the timer's own thread once the 1.75 s wait has passed without a stopTimer call.
     */
    void timerFired (){
        Log.d (TAG,"Time Out");
        sendBlock();
    }
}
