/*
 * Cordova plugin entry point that maps each action name sent from JavaScript to a call on a
 * VascoService obtained for the current request. execute reads every argument from the JSON array
 * on the calling thread. Signing, activation and password change then call fetchServerTime and
 * start the real operation inside its callback. The status, password-check and counter actions
 * call the service directly, and the dynamic-vector check runs on Cordova's thread pool. Argument
 * errors go back through the service's sendPluginResult as a JSON_EXCEPTION result carrying a map
 * of error fields.
 */
package com.rendavan.uibmobile.services;

import com.rendavan.uibmobile.utils.StringUtilities;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

import static com.rendavan.uibmobile.utils.Constants.ERROR_CODE;
import static com.rendavan.uibmobile.utils.Constants.ERROR_MESSAGE;
import static com.rendavan.uibmobile.utils.Constants.EXCEPTION_CLASS_NAME;
import static com.rendavan.uibmobile.utils.Constants.IS_SUCCESSFUL;
import static com.rendavan.uibmobile.utils.Constants.RESULT;
import static com.rendavan.uibmobile.utils.Constants.STEP_NAME;

public class MobileProvisioningPlugin extends CordovaPlugin {

    /**
     * Replaced on every execute call. Every helper below reads it, so it must be assigned before
     * any of them runs.
     */
    private VascoService vascoService;

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) {

        // Fetched before the switch with this call's activity and callback context, so every
        // helper and both error senders use the service obtained for the current request.
        this.vascoService = VascoService.getInstance(this.cordova.getActivity(), callbackContext);
        try {

            // The action strings here are literals that match the ACTION_ constants in Constants,
            // so renaming an action means changing both places. A return of true only means the
            // action was dispatched, not that it succeeded.
            switch(action) {
                case "generateSignature":
                    executeGenerateSignature(args);
                    break;
                case "activateAndBindUserWithSRP":
                    executeActivateAndBindUserWithSRP(args);
                    break;
                case "generateCustomSignature":
                    // Rejects fewer than four entries before any array is read. For example, three
                    // args send the inputsVerification error and return false without calling the
                    // service.
                    if(args.length() < 4) {
                        onInvalidCustomSignatureLength(callbackContext);
                        return false;
                    } else {
                        executeGenerateCustomSignature(args);
                    }
                    break;
                case "digipassStatus":
                    executeDigipassStatus();
                    break;
                case "changePassword":
                    executeChangePassword(args);
                    break;
                case "validateUserPassword":
                    executeValidateUserPassword(args);
                    break;
                case "passwordFatalCounter":
                    executePasswordFatalCounter();
                    break;
                case "hasDynamicVector":
                    executeHasDynamicVector();
                    break;
                // Unknown actions return false without sending a result themselves, and Cordova
                // reports that to the JavaScript side as an invalid action.
                default:
                    return false;
            }
        } catch (JSONException jsonException) {
            executeOnError(callbackContext, jsonException);
            return false;
        }
        return true;
    }

    private void executeHasDynamicVector() {
        // Only this action moves to Cordova's background pool, so execute returns true before
        // hasDynamicVector runs.
        this.cordova.getThreadPool().execute(() -> {
            vascoService.hasDynamicVector();
        });
    }

    /**
     * Expects args as [activationPassword, pinCode, registrationId, encryptedKey, requestId]. All
     * five are read before the server-time request, so a short array fails without starting
     * activation.
     */
    private void executeActivateAndBindUserWithSRP(final JSONArray args) throws JSONException {
        String activationPassword = args.getString(0);
        String pinCode = args.getString(1);
        String registrationId = args.getString(2);
        String encryptedKey = args.getString(3);
        String requestId = args.getString(4);

        // The server-time value is ignored. Activation starts only from inside the fetchServerTime
        // callback, so it does not run unless that callback is invoked.
        vascoService.fetchServerTime(ignored -> {
            vascoService.startActivationWithSRP(pinCode, activationPassword, registrationId, encryptedKey, requestId);
        });
    }

    private void executeGenerateSignature(final JSONArray args) throws JSONException {
        String transactionDescription = args.getString(0);
        // The second argument must be a JSON array, and each of its elements is read as a string.
        String [] dataToSign = StringUtilities.getInstance().getStringArray(args.getJSONArray(1));

        vascoService.fetchServerTime(ignored -> {
            vascoService.generateSignature(dataToSign, transactionDescription);
        });
    }

    /**
     * Expects args as [description, amounts array, recipient accounts array, references array].
     */
    private void executeGenerateCustomSignature(final JSONArray args) throws JSONException {
        String transactionDescription = args.getString(0);
        String [] amounts = StringUtilities.getInstance().getStringArray(args.getJSONArray(1));
        String [] recipientAccounts = StringUtilities.getInstance().getStringArray(args.getJSONArray(2));
        String [] references = StringUtilities.getInstance().getStringArray(args.getJSONArray(3));

        vascoService.fetchServerTime(ignored -> {
            vascoService.generateCustomSignature(transactionDescription, amounts, recipientAccounts, references);
        });
    }

    private void executeDigipassStatus() {
        vascoService.getDigipassStatus();
    }

    private void executeChangePassword(final JSONArray args) throws JSONException {
        String oldPassword = args.getString(0);
        String newPassword = args.getString(1);

        // The password change is started only after the server-time request calls back, in the
        // same way as signing and activation.
        vascoService.fetchServerTime(ignored -> {
            vascoService.changePasswordWithFingerprint(oldPassword, newPassword);
        });

    }

    /**
     * Unlike signing and password change, validation and the status and counter queries skip
     * fetchServerTime and call the service on the calling thread.
     */
    private void executeValidateUserPassword(final JSONArray args) throws JSONException {
        String password = args.getString(0);
        vascoService.validateUserPassword(password);
    }

    private void executePasswordFatalCounter() {
        vascoService.getPasswordFatalCounter();
    }

    /**
     * Sent with status JSON_EXCEPTION and an integer error code of -1. RESULT is put as null so
     * that the key is present in the map.
     */
    private void onInvalidCustomSignatureLength(final CallbackContext callbackContext) {
        Map<String, Object> data = new HashMap<>();
        data.put(IS_SUCCESSFUL, false);
        data.put(ERROR_CODE, -1);
        data.put(ERROR_MESSAGE, "Must have at least 2 parameters");
        data.put(STEP_NAME, "inputsVerification");
        data.put(RESULT, null);
        this.vascoService.sendPluginResult(callbackContext, data, PluginResult.Status.JSON_EXCEPTION);
    }

    /**
     * The error code here is a string, not the integer used by the length check, so receivers
     * should not assume one type. The exception class name is added only on this path.
     */
    private void executeOnError(final CallbackContext callbackContext, final JSONException jsonException) {
        Map<String, Object> data = new HashMap<>();
        data.put(IS_SUCCESSFUL, false);
        data.put(ERROR_CODE, "JSONErrorCode");
        data.put(ERROR_MESSAGE, jsonException.getMessage());
        data.put(STEP_NAME, "execute");
        data.put(EXCEPTION_CLASS_NAME, jsonException.getClass().getName());
        data.put(RESULT, null);
        this.vascoService.sendPluginResult(callbackContext, data, PluginResult.Status.JSON_EXCEPTION);
        jsonException.printStackTrace();
    }
}
