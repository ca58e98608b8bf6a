/*
 * Stand-in for the maker's audio-jack driver of the IJack card reader (a device), which these
 * machines can't have. See IJack.
 */
package com.solralio.ijack;

/** An audio link configuration. */
public class IJackLinkConfig {
    public int headBuffer;
}
