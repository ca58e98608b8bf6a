/*
 * Cuts a long message into IJack blocks, rebuilds each block from its raw bytes as a receiver
 * would, and joins them back, checking the end markers, block numbers and CRCs.
 */
package com.solralio.vmf.ijack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solralio.vmf.CRCHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The IJack framing: blocks of up to 4095 bytes, ETB or ETX, and a CRC on each. */
@RunWith(RobolectricTestRunner.class)
public class IJackMessageTest {

    @Test
    public void aLongMessageIsCutIntoCheckedBlocksThatJoinBack() {
        byte[] data = new byte[5000];
        for (int i = 0; i < data.length; i++) {
            // i * 7 cycles through byte values, so a shifted or lost byte changes the result.
            data[i] = (byte) (i * 7);
        }
        List<IJackMessageBlock> blocks = new ArrayList<>();
        for (IJackMessageBlock block : new IJackMessage(data)) {
            blocks.add(block);
        }
        // 5000 bytes do not fit one 4095-byte block, so two are needed.
        assertEquals(2, blocks.size());

        IJackMessage received = new IJackMessage();
        for (IJackMessageBlock sent : blocks) {
            IJackMessageBlock block = new IJackMessageBlock(sent.getData());
            assertTrue(block.isComplete());
            assertTrue(block.isValid());
            received.addBlock(block);
        }
        byte[] first = blocks.get(0).getData();
        byte[] last = blocks.get(1).getData();
        // The marker sits just before the two CRC bytes: ETB on a block with more to follow, ETX
        // on the last.
        assertEquals(IJackMessageBlock.VMF_ETB, first[first.length - 3]);
        assertEquals(IJackMessageBlock.VMF_ETX, last[last.length - 3]);
        // Blocks are numbered from 0.
        assertEquals(1, blocks.get(1).decodeBlockNumber());
        assertTrue(received.isComplete());
        assertArrayEquals(data, received.getData());

        byte[] changed = last.clone();
        changed[10] ^= 1;
        // Flipping one bit of the last block breaks its CRC.
        assertFalse(new IJackMessageBlock(changed).isValid());
        // The offset and length form must give the same CRC as a copy of that range.
        assertEquals(CRCHelper.calculateCRC16(Arrays.copyOfRange(data, 7, 20), 0, 13),
                CRCHelper.calculateCRC16(data, 7, 13));
        assertFalse(new IJackMessage(new byte[] {(byte) 0x91}).isCallBackRequest());
    }
}
