package com.valvitra.common.utilities.binary;

public class ByteUtil {
    /**
     * Each byte as two upper-case hex digits, separated by spaces.
     */
    public static String byteArrayToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            if (hex.length() > 0) {
                hex.append(' ');
            }
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
