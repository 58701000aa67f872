/*
 * Exercises DigipassSDK's token calls from activation through signing, password checks and
 * storage, under Robolectric so that an Android Context is available. The helpers fad and erc
 * build activation inputs with their check values, and activate feeds them in with the password
 * "1234". Each test then passes the returned static and dynamic vectors into later calls. The
 * dynamic vector returned by a call carries state such as the wrong-password counter, so the tests
 * pass the newest one on. Failures are checked as negative return codes or, for storage and device
 * binding, as exception error codes.
 */
package com.cyvevex.digipass.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.cyvevex.digipass.sdk.responses.ActivationResponse;
import com.cyvevex.digipass.sdk.responses.GenerationResponse;
import com.cyvevex.digipass.sdk.utils.devicebinding.DeviceBindingSDK;
import com.cyvevex.digipass.sdk.utils.devicebinding.DeviceBindingSDKException;
import com.cyvevex.digipass.sdk.utils.securestorage.SecureStorageSDK;
import com.cyvevex.digipass.sdk.utils.securestorage.SecureStorageSDKException;
import com.cyvevex.digipass.util.VDS_Crypto;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DigipassSDKTest {

    /**
     * Thirty-two hex characters placed after the serial in every activation string these tests
     * build.
     */
    private static final String SEED = "00112233445566778899AABBCCDDEEFF";

    /**
     * Builds the activation string from "DPF1", the serial and the seed, then appends two
     * uppercase hex digits of VDS_Checksum over the body's ASCII bytes, masked to one byte. With
     * the ten-digit serial and SEED used below, the body is 4 + 10 + 32 = 46 characters and the
     * result is 48.
     */
    static String fad(String serial, String seed) {
        String body = "DPF1" + serial + seed;
        return body + String.format("%02X", VDS_Crypto.VDS_Checksum(body.getBytes(StandardCharsets.US_ASCII), body.length()) & 0xFF);
    }

    /**
     * Appends calcLUHNCheckSum of the counter as at least two decimal digits. A checksum of 7
     * becomes "07", and a checksum of 10, which calcLUHNCheckSum returns for "123" in
     * DSAPPClientTest, stays "10".
     */
    static String erc(String counter) {
        return counter + String.format("%02d", VDS_Crypto.calcLUHNCheckSum(counter));
    }

    /**
     * Each call runs a fresh activation with serial "0123456789", counter "00000001" and password
     * "1234". The fingerprint given here is the one later calls on the returned vectors must
     * repeat, as the other-device check below shows.
     */
    private static ActivationResponse activate(String fingerprint) {
        return DigipassSDK.activateOnlineWithFingerprint(fad("0123456789", SEED), erc("00000001"), null, null,
                "1234", fingerprint, null);
    }

    @Test
    public void activatedTokenSignsAndItsVectorsSurviveTheSecureStorage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Two calls with the same salt and context must give the same fingerprint, since the token
        // is bound to that value at activation and checked on every later call.
        String fingerprint = DeviceBindingSDK.getDeviceFingerprint("salt", context);
        assertEquals(fingerprint, DeviceBindingSDK.getDeviceFingerprint("salt", context));
        ActivationResponse activation = activate(fingerprint);
        assertEquals(0, activation.getReturnCode());

        // The store is opened, filled and written with the same name, "storage" and 300. The
        // second init with those values reads back what write stored, which the array comparison
        // below checks.
        SecureStorageSDK storage = SecureStorageSDK.init("uibSecUser", "storage", 300, context);
        storage.putBytes("staticVector", activation.getStaticVector());
        storage.putBytes("dynamicVector", activation.getDynamicVector());
        storage.write("storage", 300, context);
        SecureStorageSDK reopened = SecureStorageSDK.init("uibSecUser", "storage", 300, context);
        assertArrayEquals(activation.getStaticVector(), reopened.getBytes("staticVector"));

        // Both signatures start from the same stored dynamic vector rather than chaining the first
        // result, so they differ in the first data field alone while every other argument is held
        // equal.
        GenerationResponse first = DigipassSDK.generateSignature(reopened.getBytes("staticVector"),
                reopened.getBytes("dynamicVector"), new String[] {"100.00", "FR76"}, "1234", 0, 2, fingerprint);
        GenerationResponse second = DigipassSDK.generateSignature(reopened.getBytes("staticVector"),
                reopened.getBytes("dynamicVector"), new String[] {"200.00", "FR76"}, "1234", 0, 2, fingerprint);
        assertEquals(0, first.getReturnCode());
        // A successful signature here is an eight-character string.
        assertEquals(8, first.getResponse().length());
        assertNotEquals(first.getResponse(), second.getResponse());
        // Both the fingerprint and the password "1" differ from activation, yet -4008 is returned,
        // so the fingerprint mismatch is reported ahead of any password failure.
        assertEquals(-4008, DigipassSDK.generateSignature(activation.getStaticVector(), activation.getDynamicVector(),
                new String[] {"1"}, "1", 0, 2, "other device").getReturnCode());
    }

    @Test
    public void storageRefusesAMissingKeyAWrongFingerprintAndANullContext() throws SecureStorageSDKException {
        Context context = RuntimeEnvironment.getApplication();
        SecureStorageSDK storage = SecureStorageSDK.init("codes", "right", 300, context);
        // A freshly opened store holds no "dynamicVector" entry, and reading an absent key throws
        // with -4305.
        assertStorageCode(-4305, () -> storage.getBytes("dynamicVector"));
        storage.putBytes("k", new byte[] {1});
        // Writing first gives the "codes" store content. The next init then reads an existing
        // store with a different second argument and fails with -4306.
        storage.write("right", 300, context);
        assertStorageCode(-4306, () -> SecureStorageSDK.init("codes", "wrong", 300, context));
        // A null Context is refused both by storage init (-4304) and by fingerprint generation
        // (-4401).
        assertStorageCode(-4304, () -> SecureStorageSDK.init("codes", "right", 300, null));
        try {
            DeviceBindingSDK.getDeviceFingerprint("salt", null);
            fail();
        } catch (DeviceBindingSDKException e) {
            assertEquals(-4401, e.getErrorCode());
        }
    }

    /**
     * Lets a lambda throw the checked SecureStorageSDKException, which Runnable cannot.
     */
    private interface StorageCall {
        void run() throws SecureStorageSDKException;
    }

    private static void assertStorageCode(int code, StorageCall call) {
        try {
            call.run();
            // fail throws AssertionError, not SecureStorageSDKException, so a call that returns
            // normally escapes the catch and fails the test.
            fail("expected " + code);
        } catch (SecureStorageSDKException e) {
            assertEquals(code, e.getErrorCode());
        }
    }

    @Test
    public void wrongPasswordsCountUpThenLockAndARightOneResets() {
        // Binding to the literal "fp" is enough here because every call below passes the same
        // string.
        ActivationResponse activation = activate("fp");
        byte[] staticVector = activation.getStaticVector();
        // "9999" is not the activation password, so the result is -4003 and the counter read from
        // the returned dynamic vector is 1.
        GenerationResponse wrong = DigipassSDK.generateResponseOnly(staticVector, activation.getDynamicVector(), "9999", 0, 1, "fp");
        assertEquals(-4003, wrong.getReturnCode());
        assertEquals(1, DigipassSDK.getDigipassProperties(staticVector, wrong.getDynamicVector()).getPasswordFatalCounter());
        // The right password is given the vector from the failed attempt and brings the counter
        // back to 0.
        GenerationResponse right = DigipassSDK.generateResponseOnly(staticVector, wrong.getDynamicVector(), "1234", 0, 1, "fp");
        assertEquals(0, right.getReturnCode());
        assertEquals(0, DigipassSDK.getDigipassProperties(staticVector, right.getDynamicVector()).getPasswordFatalCounter());

        byte[] dynamicVector = right.getDynamicVector();
        // The counter is carried in the returned dynamic vector, so each wrong attempt takes the
        // previous call's vector. After PASSWORD_FATAL_LIMIT failures the status is STATUS_LOCKED.
        for (int i = 0; i < DigipassSDK.PASSWORD_FATAL_LIMIT; i++) {
            dynamicVector = DigipassSDK.generateResponseOnly(staticVector, dynamicVector, "9999", 0, 1, "fp").getDynamicVector();
        }
        assertEquals(DigipassSDK.STATUS_LOCKED, DigipassSDK.getDigipassProperties(staticVector, dynamicVector).getStatus());
        // Once the token is locked, even the right password is refused, with -4004.
        assertEquals(-4004, DigipassSDK.generateResponseOnly(staticVector, dynamicVector, "1234", 0, 1, "fp").getReturnCode());
    }

    @Test
    public void passwordChangeMakesTheOldOneFail() {
        ActivationResponse activation = activate("fp");
        byte[] staticVector = activation.getStaticVector();
        // A just-activated token reports STATUS_ACTIVATED.
        assertEquals(DigipassSDK.STATUS_ACTIVATED, DigipassSDK.getDigipassProperties(staticVector, activation.getDynamicVector()).getStatus());
        byte[] changed = DigipassSDK.changePasswordWithFingerprint(staticVector, activation.getDynamicVector(), "1234", "5678", "fp").getDynamicVector();
        // After the change, only the vector it returned is used. The old password then fails with
        // -4003 and the new one succeeds.
        assertEquals(-4003, DigipassSDK.generateDerivationCode(staticVector, changed, "1234", 0, 1, "fp", null).getReturnCode());
        assertEquals(0, DigipassSDK.generateDerivationCode(staticVector, changed, "5678", 0, 1, "fp", null).getReturnCode());
        // A two-digit new password is refused with -4007, the same code activation gives for "12".
        assertEquals(-4007, DigipassSDK.changePasswordWithFingerprint(staticVector, changed, "5678", "12", "fp").getReturnCode());
    }

    @Test
    public void damagedActivationDataIsRefused() {
        String fad = fad("0123456789", SEED);
        // Index 20 is the seventh seed character, "3", which becomes "0". The appended checksum
        // still covers the original body, so activation fails with -4005.
        String damaged = fad.substring(0, 20) + (fad.charAt(20) == '0' ? '1' : '0') + fad.substring(21);
        assertEquals(-4005, DigipassSDK.activateOnlineWithFingerprint(damaged, erc("00000001"), null, null, "1234", "fp", null).getReturnCode());
        // The check value "99" does not match the counter "00000001", giving -4006.
        assertEquals(-4006, DigipassSDK.activateOnlineWithFingerprint(fad, "0000000199", null, null, "1234", "fp", null).getReturnCode());
        assertEquals(-4007, DigipassSDK.activateOnlineWithFingerprint(fad, erc("00000001"), null, null, "12", "fp", null).getReturnCode());
        byte[] staticVector = activate("fp").getStaticVector();
        // Flipping the low bit of byte 5 alters the static vector after activation, and reading
        // its properties then returns -4001. The dynamic vector comes from a separate activate
        // call.
        staticVector[5] ^= 1;
        assertEquals(-4001, DigipassSDK.getDigipassProperties(staticVector, activate("fp").getDynamicVector()).getReturnCode());
    }
}
