/*
 * Stateless helpers for converting maps and JSON arrays to Java values, concatenating, salted
 * SHA-256 hashing to hex, and fixed-width splitting. The class has no fields to share, so
 * getInstance creates a new object on each call.
 */
package com.rendavan.uibmobile.utils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utilities class for dealing with strings
 */
public class StringUtilities {

    public static StringUtilities getInstance() {
        return new StringUtilities();
    }

    /**
     * Copies each entry. With org.json a null value removes the key instead of storing it. A
     * JSONException, such as one from a non-finite number, yields null rather than a partial
     * object.
     */
    public JSONObject toJson(final Map<String, Object> dataToPass) {
        JSONObject result = null;
        try {
            result = new JSONObject();
            for (Map.Entry<String, Object> entry : dataToPass.entrySet()) {
                result.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException exception) {
            return null;
        }
        return result;
    }

    /**
     * Reads every element as a string. Empty input gives an empty array, and a read failure gives
     * null rather than a partial array.
     */
    public String[] getStringArray(final JSONArray jsonArray) {
        try {
            final List<String> stringArray = new ArrayList<String>();
            for(int index = 0; index < jsonArray.length(); index++){
                stringArray.add(jsonArray.getString(index));
            }
            final String[] result = new String[stringArray.size()];
            return stringArray.toArray(result);
        } catch (JSONException exception) {
            exception.printStackTrace();
            return null;
        }
    }

    public String join(final String[] anArray) {
        final StringBuilder stringBuilder = new StringBuilder();
        // No separator is added, so {ab, c} becomes abc.
        for (String s : anArray) {
            stringBuilder.append(s);
        }
        return stringBuilder.toString();
    }

    public String hashSha256(final String inputSalt, final String plainText) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        // The salt goes before the text, and the combined string is encoded as UTF-8.
        String saltedText = inputSalt + plainText;
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        byte[] out = messageDigest.digest(saltedText.getBytes(StandardCharsets.UTF_8));
        StringBuilder hexStringBuilder = new StringBuilder();
        // %02x writes each of the 32 digest bytes as two lowercase hex digits, negative bytes
        // included, giving a 64-character string.
        for(byte oneByte : out) hexStringBuilder.append(String.format("%02x", oneByte));
        return hexStringBuilder.toString();
    }

    public List<String> splitInParts(final String inputString, final int splitLength) {

        // Capacity is the ceiling of length divided by splitLength; for example, 7 characters with
        // a length of 3 gives 3. splitLength must be positive, or this division fails on zero.
        final List<String> partitions = new ArrayList<>((inputString.length() + splitLength - 1) / splitLength);
        for (int index = 0; index < inputString.length(); index += splitLength)  {
            // The last part may be shorter: abcdefg split by 3 gives abc, def and g. An empty
            // string gives an empty list.
            partitions.add(inputString.substring(index, Math.min(inputString.length(), index + splitLength)));
        }
        return partitions;
    }
}
