/*
 * Runs one token through activation, signing and password changes inside a single plug-in
 * instance, with BankServerStub answering on port 10080. The stub is started before the plug-in is
 * used and stopped in finally, so the port is released even when an assertion fails. Activation's
 * whole callback sequence is checked, while every other action is judged by its final callback
 * only.
 */
package com.rendavan.uibmobile.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.rendavan.uibmobile.example.HostExample;
import com.rendavan.uibmobile.stubs.BankServerStub;

import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every job of the plug-in against the bank's server stand-in, as example/activation.txt runs them. */
@RunWith(RobolectricTestRunner.class)
public class TokenLifeTest {

    private static JSONObject last(List<JSONObject> results) {
        return results.get(results.size() - 1);
    }

    private static JSONObject run(MobileProvisioningPlugin plugin, String action, String args) throws Exception {
        return last(HostExample.execute(plugin, action, new JSONArray(args)));
    }

    @Test
    public void activateSignAndChangeThePassword() throws Exception {
        Properties registrations = new Properties();
        // The stub registers user0001 with 27182812, and the first activation below sends
        // 27182813.
        registrations.setProperty("user0001", "27182812");
        BankServerStub server = new BankServerStub(10080, registrations);
        server.start();
        try {
            MobileProvisioningPlugin plugin = HostExample.startPlugin();
            // A code one digit off from the registered one fails at
            // "generateActivationDataSRPCallBack".
            JSONObject refused = run(plugin, "activateAndBindUserWithSRP", "[\"27182813\", \"1234\", \"user0001\", \"k\", \"r\"]");
            assertEquals("generateActivationDataSRPCallBack", refused.getString("stepName"));

            List<JSONObject> activation = HostExample.execute(plugin, "activateAndBindUserWithSRP",
                    new JSONArray("[\"27182812\", \"1234\", \"user0001\", \"k\", \"r\"]"));
            // The first sixteen callbacks number the steps 1 to 16 in order, and the last one
            // marks completion with result true.
            for (int step = 1; step <= 16; step++) {
                assertEquals(step, activation.get(step - 1).getInt("step"));
            }
            assertTrue(last(activation).getBoolean("isCompleted"));
            assertTrue(last(activation).getBoolean("result"));

            assertTrue(run(plugin, "hasDynamicVector", "[]").getBoolean("result"));
            // After activation the stored vector exists and digipassStatus reports 1.
            assertEquals(1, run(plugin, "digipassStatus", "[]").getInt("result"));
            String first = run(plugin, "generateSignature", "[\"4711\", [\"100.00\"]]").getString("result");
            // Signatures over different amounts differ, and custom signatures differ when only the
            // fourth field changes.
            assertNotEquals(first, run(plugin, "generateSignature", "[\"4711\", [\"250.00\"]]").getString("result"));
            String custom = run(plugin, "generateCustomSignature", "[\"4711\", [\"1\"], [\"FR76\"], [\"ref-1\"]]").getString("result");
            assertNotEquals(custom, run(plugin, "generateCustomSignature", "[\"4711\", [\"1\"], [\"FR76\"], [\"ref-2\"]]").getString("result"));

            // A wrong old password is refused with -4003 and leaves the fatal counter at 1.
            assertEquals(-4003, run(plugin, "changePassword", "[\"9999\", \"5678\"]").getInt("errorCode"));
            assertEquals(1, run(plugin, "passwordFatalCounter", "[]").getInt("result"));
            assertTrue(run(plugin, "changePassword", "[\"1234\", \"5678\"]").getBoolean("isSuccessful"));
            // Repeating the same change fails because "1234" is no longer the password, and
            // changing back restores it.
            assertFalse(run(plugin, "changePassword", "[\"1234\", \"5678\"]").getBoolean("isSuccessful"));
            assertTrue(run(plugin, "changePassword", "[\"5678\", \"1234\"]").getBoolean("isSuccessful"));
            // A two-digit new password is refused with -4007, as in DigipassSDKTest.
            assertEquals(-4007, run(plugin, "changePassword", "[\"1234\", \"12\"]").getInt("errorCode"));
        } finally {
            server.stop();
        }
    }
}
