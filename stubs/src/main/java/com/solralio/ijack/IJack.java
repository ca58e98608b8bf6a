/*
 * Stand-in for the maker's audio-jack driver of the IJack card reader (a device), which these
 * machines can't have. A plain loopback: every block sent comes back to the listener as if the
 * reader had sent it, and a link configuration search always finds a configuration.
 */
package com.solralio.ijack;

import android.content.Context;
import android.media.AudioManager;

import java.util.Arrays;

/** The audio-jack driver. Every call returns 0 on success. */
public class IJack {
    /** The driver most recently initialised, so that a caller can see what it was given. */
    public static volatile IJack last;

    private IJackMessageListener listener;
    /** The configuration and flag that SetLinkConfig was last given. */
    public IJackLinkConfig linkConfig;
    public boolean permanent;

    public int Init(AudioManager audioManager, IJackMessageListener listener, Object logListener, Context context) {
        this.listener = listener;
        last = this;
        return 0;
    }

    public int Start() {
        return 0;
    }

    public int Stop() {
        return 0;
    }

    public int Deinit() {
        return 0;
    }

    public int SearchLinkConfig(String configName, String logName) {
        listener.onIJackLinkConfigStart();
        listener.onIJackLinkConfigDone(true, new IJackLinkConfig());
        return 0;
    }

    public int SetLinkConfig(IJackLinkConfig config, boolean permanent) {
        this.linkConfig = config;
        this.permanent = permanent;
        return 0;
    }

    public int SendMessage(byte[] message) {
        listener.onIJackMessage(Arrays.copyOf(message, message.length));
        return 0;
    }
}
