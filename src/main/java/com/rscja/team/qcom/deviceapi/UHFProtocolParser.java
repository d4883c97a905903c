package com.rscja.team.qcom.deviceapi;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.utility.StringUtility;

import java.util.Arrays;
import java.util.Locale;

/**
 * UHF协议解析
 * <p>
 * Tag frame: command 0x31; data = PC (2 bytes, bits 15 to 11 give the EPC length in 16-bit
 * words) | EPC | RSSI (2 bytes, signed, big-endian, tenths of dBm).
 * </p>
 */
public class UHFProtocolParser {
    private static final int CMD_TAG = 0x31;
    private static final int CMD_INDEX = 4;
    private static final int DATA_INDEX = 5;

    private static final UHFProtocolParser instance = new UHFProtocolParser();

    public static UHFProtocolParser getInstance() {
        return instance;
    }

    /**
     * @param frame a whole frame, as FrameReader returns it
     * @return the tag of a tag frame; null for null, another command, or data whose length does
     * not match the PC
     */
    public UHFTAGInfo parseContinuousInventoryTagData(byte[] frame) {
        // The data holds at least the PC and the RSSI.
        if (frame == null || frame.length < DATA_INDEX + 4 + 3 || (frame[CMD_INDEX] & 0xFF) != CMD_TAG) {
            return null;
        }

        byte[] data = Arrays.copyOfRange(frame, DATA_INDEX, frame.length - 3);
        int epcLength = ((data[0] & 0xFF) >> 3) * 2;
        if (data.length != 2 + epcLength + 2) {
            return null;
        }

        byte[] epc = Arrays.copyOfRange(data, 2, 2 + epcLength);
        int rssi = (short) (((data[2 + epcLength] & 0xFF) << 8) | (data[3 + epcLength] & 0xFF));
        return new UHFTAGInfo(StringUtility.bytesHexString(epc, epc.length),
                String.format(Locale.US, "%.1f", rssi / 10.0));
    }
}
