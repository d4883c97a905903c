package com.rscja.utility;

/**
 * 字符串工具类
 */
public class StringUtility {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * The first length bytes as upper-case hex without separators, for example "A55A".
     */
    public static String bytesHexString(byte[] bytes, int length) {
        StringBuilder sb = new StringBuilder(length * 2);
        for (int i = 0; i < length; i++) {
            sb.append(HEX[(bytes[i] >> 4) & 0x0F]).append(HEX[bytes[i] & 0x0F]);
        }
        return sb.toString();
    }
}
