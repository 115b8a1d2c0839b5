/*
 * Converts between byte arrays and hex text: stringifyHex gives lowercase text with a 0x prefix,
 * convertToHexString gives the same digits without the prefix, and hexStringToByteArray goes the
 * other way.
 */
package com.valnofen.virtualpay.connector;

public class Util {
    public static String stringifyHex(byte[] in) {
        StringBuilder builder = new StringBuilder();
        builder.append("0x");
        for (byte b : in) {
            // %02x prints a negative byte as its unsigned two-digit value, so -1 becomes "ff".
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    public static String stringifyHex(byte in) {
        return String.format("0x%02x", in);
    }

    /**
     * Requires a non-empty, even number of hex digits of either case; "0A1" and "" both fail.
     */
    public static boolean isValidHexString(String s) {
        return s.matches("([0-9a-fA-F][0-9a-fA-F])+");
    }

    /**
     * Each pair of digits becomes one byte, so "0aFF" gives {0x0a, 0xff}. An odd-length string
     * throws at charAt on its final digit.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i/2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    public static String convertToHexString(byte[] in) {
        StringBuilder builder = new StringBuilder();
        for (byte b : in) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }
}
