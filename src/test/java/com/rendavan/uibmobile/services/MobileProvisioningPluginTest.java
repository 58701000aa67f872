/*
 * Runs plug-in actions through HostExample with no server, where each execute returns the JSON
 * objects the plug-in sent to its callbacks. last picks the final one, which the tests read for
 * result on success and for errorCode or stepName on failure.
 */
package com.rendavan.uibmobile.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rendavan.uibmobile.example.HostExample;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MobileProvisioningPluginTest {

    private static JSONObject last(List<JSONObject> results) {
        // Throws IndexOutOfBoundsException on an empty list, so an action that may send no
        // callback is checked with isEmpty instead.
        return results.get(results.size() - 1);
    }

    @Test
    public void localActionsAndArgumentFaultsAnswerThroughTheCallback() throws Exception {
        MobileProvisioningPlugin plugin = HostExample.startPlugin();
        // Uses the same checksum rule and -4528 code as
        // DSAPPClient.validateSRPUserPasswordChecksum.
        assertTrue(last(HostExample.execute(plugin, "validateUserPassword", new JSONArray("[\"1235\"]"))).getBoolean("result"));
        JSONObject wrong = last(HostExample.execute(plugin, "validateUserPassword", new JSONArray("[\"1236\"]")));
        assertEquals(-4528, wrong.getInt("errorCode"));

        // A fresh plug-in succeeds but reports no dynamic vector.
        JSONObject fresh = last(HostExample.execute(plugin, "hasDynamicVector", new JSONArray()));
        assertTrue(fresh.getBoolean("isSuccessful"));
        assertFalse(fresh.getBoolean("result"));

        // Too few arguments for a custom signature fail at the step named "inputsVerification".
        assertEquals("inputsVerification", last(HostExample.execute(plugin, "generateCustomSignature",
                new JSONArray("[\"t\", [\"1\"]]"))).getString("stepName"));
        // An unknown action sends nothing back.
        assertTrue(HostExample.execute(plugin, "unknownAction", new JSONArray()).isEmpty());
        // Missing JSON arguments give the string errorCode "JSONErrorCode". digipassStatus on an
        // empty store gives the storage missing-key code -4305.
        assertEquals("JSONErrorCode", last(HostExample.execute(plugin, "changePassword", new JSONArray())).getString("errorCode"));
        assertEquals(-4305, last(HostExample.execute(plugin, "digipassStatus", new JSONArray())).getInt("errorCode"));
    }

    @Test
    public void signatureWithoutAServerFailsThroughTheFailureCallback() throws Exception {
        MobileProvisioningPlugin plugin = HostExample.startPlugin();
        // Without a reachable server the failure callback reports isSuccessful false and the step
        // name "WLResponse wlResponse".
        JSONObject failure = last(HostExample.execute(plugin, "generateSignature", new JSONArray("[\"t\", [\"1\"]]")));
        assertFalse(failure.getBoolean("isSuccessful"));
        assertEquals("WLResponse wlResponse", failure.getString("stepName"));
    }
}
