/*
 * Formats byte arrays as spaced lowercase hex for logs, and computes or checks the CRC16 that
 * closes each IJack block.
 */
package com.solralio.vmf.ijack;

import com.solralio.vmf.CRCHelper;

import java.util.Arrays;

/**
 * Helpers for the IJack blocks: hex dumps for the logs and the block CRC, which is sent as two
 * bytes, high byte first.
 */
class Utils {
    static String toHex(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            // Masking with 0xFF prints -1 as "ff" rather than a sign-extended value; every byte,
            // the last too, gets a trailing space.
            hex.append(String.format("%02x ", b & 0xFF));
        }
        return hex.toString();
    }

    static int calculateCRC(byte[] data) {
        return CRCHelper.calculateCRC16(data, 0, data.length);
    }

    /**
     * @return true when the last two bytes hold the CRC of the bytes before them.
     */
    static boolean checkCRC(byte[] block) {
        if (block.length < 2) {
            return false;
        }
        int crc = calculateCRC(Arrays.copyOf(block, block.length - 2));
        // For a CRC of 0x1234 the block must end with 0x12 then 0x34.
        return (block[block.length - 2] & 0xFF) == (crc >> 8 & 0xFF)
                && (block[block.length - 1] & 0xFF) == (crc & 0xFF);
    }
}
