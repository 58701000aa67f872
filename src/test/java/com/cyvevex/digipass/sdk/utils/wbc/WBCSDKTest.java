/*
 * Checks the table-driven cipher WBCSDK.encrypt and decrypt: a known-answer block, round trips
 * over several lengths, and the error code each bad input maps to. WBCSDKTablesImpl supplies the
 * tables, built either from a given key or by its no-argument constructor. java.lang.reflect.Proxy
 * builds broken table objects to reach the failure paths.
 */
package com.cyvevex.digipass.sdk.utils.wbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.rendavan.uibmobile.wbc.WBCSDKTablesImpl;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.Test;

public class WBCSDKTest {

    /**
     * Counter-mode initial value shared by the round-trip and fault tests. Its 16 bytes match the
     * block length, whereas an 8-byte IV is refused below.
     */
    private static final byte[] IV = UtilitiesSDK.hexaToBytes("A44510A557C474B5E565A774F5A774F5");

    @Test
    public void fipsExampleKeyGivesTheStandardsBlock() throws WBCSDKException {
        WBCSDKTables tables = new WBCSDKTablesImpl(UtilitiesSDK.hexaToBytes("000102030405060708090A0B0C0D0E0F"));
        // Counter mode XORs the key stream into the data, so encrypting 16 zero bytes returns the
        // stream itself: the first counter block, here the IV, enciphered under the key. The
        // expected value equals VDS_Crypto's AES_ECB output for the same key and block in
        // DSAPPClientTest.
        byte[] keyStream = WBCSDK.encrypt(UtilitiesSDK.ALG_AES, UtilitiesSDK.MODE_CTR, tables,
                UtilitiesSDK.hexaToBytes("00112233445566778899AABBCCDDEEFF"), new byte[16]);
        assertEquals("69C4E0D86A7B0430D8CDB78070B4C55A", UtilitiesSDK.bytesToHexa(keyStream));
    }

    @Test
    public void appTablesRoundTripEveryLengthTheSameOnEachRun() throws WBCSDKException {
        // The lengths cover one byte, exactly one block, two blocks plus five bytes, and eight
        // blocks, so partial final blocks are exercised.
        for (int length : new int[] {1, 16, 37, 128}) {
            byte[] data = new byte[length];
            Arrays.fill(data, (byte) 'x');
            byte[] encrypted = WBCSDK.encrypt(UtilitiesSDK.ALG_AES, UtilitiesSDK.MODE_CTR, new WBCSDKTablesImpl(), IV, data);
            assertFalse(Arrays.equals(data, encrypted));
            // A second encryption with newly built tables gives the same bytes, so the output does
            // not vary between runs.
            assertArrayEquals(encrypted, WBCSDK.encrypt(UtilitiesSDK.ALG_AES, UtilitiesSDK.MODE_CTR, new WBCSDKTablesImpl(), IV, data));
            // Decryption with the same IV restores the data.
            assertArrayEquals(data, WBCSDK.decrypt(UtilitiesSDK.ALG_AES, UtilitiesSDK.MODE_CTR, new WBCSDKTablesImpl(), IV, encrypted));
        }
    }

    /**
     * mode lands in the algorithm slot and test in the mode slot of encrypt.
     */
    private static void assertCode(int code, byte mode, byte test, WBCSDKTables tables, byte[] iv, byte[] data) {
        try {
            WBCSDK.encrypt(mode, test, tables, iv, data);
            fail("expected " + code);
        } catch (WBCSDKException e) {
            assertEquals(code, e.getErrorCode());
        }
    }

    @Test
    public void faultsAreMappedToTheirCodes() {
        WBCSDKTables tables = new WBCSDKTablesImpl();
        // A table object whose every method throws maps to -5553, the same code as null tables.
        WBCSDKTables throwing = (WBCSDKTables) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WBCSDKTables.class}, (proxy, method, args) -> {
                    throw new IllegalStateException("no tables");
                });
        assertCode(-5553, UtilitiesSDK.ALG_AES, UtilitiesSDK.MODE_CTR, throwing, IV, new byte[16]);
        assertCode(-5553, UtilitiesSDK.ALG_AES, UtilitiesSDK.MODE_CTR, null, IV, new byte[16]);
        // Algorithm 2 yields -5551, and AES with mode 1 yields -5552.
        assertCode(-5551, (byte) 2, (byte) 4, tables, IV, new byte[16]);
        assertCode(-5552, UtilitiesSDK.ALG_AES, (byte) 1, tables, IV, new byte[16]);
        // An 8-byte IV gives -5556 and empty data gives -5557.
        assertCode(-5556, UtilitiesSDK.ALG_AES, UtilitiesSDK.MODE_CTR, tables, new byte[8], new byte[16]);
        assertCode(-5557, UtilitiesSDK.ALG_AES, UtilitiesSDK.MODE_CTR, tables, IV, new byte[0]);
        // Forwards every method to the real tables except getTypeIIs, which returns an array whose
        // second dimension is 1; that shape yields -5554.
        WBCSDKTables cut = (WBCSDKTables) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WBCSDKTables.class}, (proxy, method, args) -> method.getName().equals("getTypeIIs")
                        ? new byte[8][1][16][256][4] : method.invoke(tables, args));
        assertCode(-5554, UtilitiesSDK.ALG_AES, UtilitiesSDK.MODE_CTR, cut, IV, new byte[16]);
    }
}
