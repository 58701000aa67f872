/*
 * Checks StringUtilities against fixed inputs: joining, splitting into fixed-size parts, salted
 * SHA-256, and converting between JSON and Java values.
 */
package com.rendavan.uibmobile.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.junit.Test;

public class StringUtilitiesTest {

    private final StringUtilities utilities = StringUtilities.getInstance();

    @Test
    public void joinsSplitsAndHashes() throws Exception {
        // A null element is joined as the text null, not skipped.
        assertEquals("abcnull", utilities.join(new String[] {"ab", "c", null}));
        // Five characters split into parts of two leave a shorter last part.
        assertEquals(Arrays.asList("ab", "cd", "e"), utilities.splitInParts("abcde", 2));
        // Empty input yields no parts, not one empty part.
        assertEquals(Collections.emptyList(), utilities.splitInParts("", 2));
        // SHA-256 of "abc": the salt "a" is put before the text "bc"
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", utilities.hashSha256("a", "bc"));
    }

    @Test
    public void readsStringArraysAndRefusesANumberThatJsonCannotHold() throws Exception {
        assertArrayEquals(new String[] {"1", "x"}, utilities.getStringArray(new JSONArray("[1, \"x\"]")));
        // JSON has no NaN, so toJson gives null for this map instead of throwing.
        assertNull(utilities.toJson(Collections.singletonMap("n", Double.NaN)));
    }
}
