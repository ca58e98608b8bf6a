/*
 * Stand-in for the maker's audio-jack driver of the IJack card reader (a device), which these
 * machines can't have. See IJack.
 */
package com.solralio.ijack;

/** Events of the audio-jack driver. */
public interface IJackMessageListener {
    void onIJackMessage(byte[] message);

    void onIJackLinkConfigDone(boolean bSuccess, IJackLinkConfig newLinkConfig);

    void onIJackLinkConfigMessage(String configMessage);

    void onIJackLinkConfigStart();

    void onIJackOOBMessage(int type, byte[] data);

    void onIJackDisconnect();
}
