package com.cyvevex.digipass.util;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;

import java.nio.charset.StandardCharsets;

/**
 * Conversions for VDS_Crypto. "LngIn0" arrays keep their length in byte 0 and the data from
 * byte 1 on.
 */
public class VDS_Utils {

    public static String BytesToHexString(byte[] bytes) {
        return UtilitiesSDK.bytesToHexa(bytes);
    }

    /** The hex of the bytes 1 to byte 0 of an LngIn0 array. */
    public static String BytesToHexString_LngIn0(byte[] bytes) {
        byte[] data = new byte[bytes[0] & 0xFF];
        System.arraycopy(bytes, 1, data, 0, data.length);
        return BytesToHexString(data);
    }

    /** The characters as they are (ASCII digits), after their count. */
    public static byte[] DigitsToBytesLngIn0(String digits) {
        byte[] chars = digits.getBytes(StandardCharsets.US_ASCII);
        byte[] out = new byte[chars.length + 1];
        out[0] = (byte) chars.length;
        System.arraycopy(chars, 0, out, 1, chars.length);
        return out;
    }

    /** The value of each digit (0 to 9), after their count. */
    public static byte[] DigitsToBytesArrayLngIn0(String digits) {
        byte[] out = DigitsToBytesLngIn0(digits);
        for (int i = 1; i < out.length; i++) {
            out[i] -= '0';
        }
        return out;
    }

    /** The value of each of the first length digits. */
    public static byte[] DigitsToBytesVC(String digits, int length) {
        byte[] out = new byte[length];
        for (int i = 0; i < length; i++) {
            out[i] = (byte) (digits.charAt(i) - '0');
        }
        return out;
    }
}
