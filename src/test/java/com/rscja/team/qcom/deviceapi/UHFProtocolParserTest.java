/*
 * Checks the cases where the tag parser returns null instead of a tag.
 */
package com.rscja.team.qcom.deviceapi;

import com.rscja.standin.StandInReader;

import org.junit.Test;

import static org.junit.Assert.assertNull;

public class UHFProtocolParserTest {
    private final UHFProtocolParser parser = UHFProtocolParser.getInstance();

    @Test
    public void rejectsNullAndOtherCommands() {
        assertNull(parser.parseContinuousInventoryTagData(null));
        byte[] tag = StandInReader.tagFrame("E200001722110144", -553);
        tag[4] = 0x30;
        assertNull(parser.parseContinuousInventoryTagData(tag));
    }

    @Test
    public void rejectsDataThatDoesNotMatchThePc() {
        // PC 0x30 gives (0x30 >> 3) * 2 = 12 EPC bytes, so the data would need 16 bytes but holds
        // only 12.
        byte[] data = {0x30, 0x00, 1, 2, 3, 4, 5, 6, 7, 8, (byte) 0xFD, (byte) 0xD7};
        assertNull(parser.parseContinuousInventoryTagData(StandInReader.frame(StandInReader.CMD_TAG, data)));
    }
}
