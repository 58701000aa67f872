/*
 * Runs a device token's lifecycle for a Cordova plugin: activation through either a key-exchange
 * flow or an SRP flow, then OTP, signature, password change and status queries against the static
 * and dynamic vectors kept in SecureStorageSDK. Each activation flow is a chain of server calls. A
 * request helper sends to an adapter, a callback built in initCallBack parses the reply and sends
 * the next request, and both flows meet in activateOnlineWithFingerprint. Fields carry keys, the
 * PIN and the registration id between these asynchronous steps, so one flow must finish before
 * another starts. Every progress step and result goes to the CallbackContext last passed to
 * getInstance.
 */
package com.rendavan.uibmobile.services;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.rendavan.uibmobile.callbacks.InvokeCallBack;
import com.rendavan.uibmobile.callbacks.InvokeCallBackImpl;
import com.rendavan.uibmobile.utils.Constants;
import com.rendavan.uibmobile.utils.StringUtilities;
import com.rendavan.uibmobile.wbc.WBCSDKTablesImpl;
import com.cyvevex.digipass.sdk.DigipassSDK;
import com.cyvevex.digipass.sdk.responses.ActivationResponse;
import com.cyvevex.digipass.sdk.responses.DigipassPropertiesResponse;
import com.cyvevex.digipass.sdk.responses.GenerateDerivationCodeResponse;
import com.cyvevex.digipass.sdk.responses.GenerationResponse;
import com.cyvevex.digipass.sdk.responses.GenericResponse;
import com.cyvevex.digipass.sdk.utils.devicebinding.DeviceBindingSDK;
import com.cyvevex.digipass.sdk.utils.devicebinding.DeviceBindingSDKException;
import com.cyvevex.digipass.sdk.utils.securestorage.SecureStorageSDK;
import com.cyvevex.digipass.sdk.utils.securestorage.SecureStorageSDKException;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.cyvevex.digipass.sdk.utils.wbc.WBCSDK;
import com.cyvevex.digipass.sdk.utils.wbc.WBCSDKException;
import com.cyvevex.dsapp.client.DSAPPClient;
import com.cyvevex.dsapp.client.exceptions.DSAPPException;
import com.cyvevex.dsapp.client.responses.InitializeProtocolResponse;
import com.cyvevex.dsapp.client.responses.SRPClientEphemeralKeyResponse;
import com.cyvevex.dsapp.client.responses.SRPSessionKeyResponse;
import com.worklight.wlclient.api.WLFailResponse;
import com.worklight.wlclient.api.WLResourceRequest;
import com.worklight.wlclient.api.WLResponse;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only getInstance can construct this class, since the constructor is private. Every result is a
 * JSON map with isSuccessful. Success and progress maps also carry isCompleted, and failure maps
 * do not.
 */
public class VascoService extends CordovaPlugin {
    /**
     * Built once by initCallBack and reused for every request of the same kind. Each one ends its
     * step either by calling the next parse method or by reporting through onFailureCallBack.
     */
    private InvokeCallBack generateKeysAndGetActivationDataCallBack, generateAndSendDerivationCodeCallBack, checkResponseOnlyCallBack, setDeviceTransactionalCallBack, generateEphemeralKeysSRPCallBack, generateActivationDataSRPCallBack;
    /**
     * Held between changePasswordWithFingerprint and checkResponseOnlyCallBack, which needs them
     * only after the server has judged the OTP. That callback's onSuccess resets both to empty
     * strings on each of its paths, while its onFailure leaves them set.
     */
    private String oldPassword, newPassword;
    private static VascoService vascoService;
    // Synchronized with the server through getServerTime.
    private long clientServerTimeShift = 0;
    /**
     * Taken from the first getInstance call only. It is used for device fingerprinting and for
     * every secure storage access.
     */
    private Context mContext;
    /**
     * Replaced on every getInstance call, so a reply that arrives after a newer call is sent to
     * the newer caller's callback.
     */
    private CallbackContext callbackContext;
    /**
     * Key-exchange state. initializeProtocol fills the first five values, and
     * generateKeysAndGetActivationData blanks the public-key-and-nonce and IV after sending them.
     * parseActivateRequest derives sessionKey from the rest, and the SRP flow also writes
     * sessionKey.
     */
    private String clientEncryptionKey, encryptedClientPublicKeyAndNonce, clientPrivateKey, clientNonce, clientInitialVector, sessionKey;
    /**
     * SRP state and activation secrets. The ephemeral pair and password come from
     * startActivationWithSRP, and clientEvidenceMessage comes from parseEphemeralKeySRPRequest.
     * fad and erc hold decrypted activation data until activateOnlineWithFingerprint blanks them,
     * and pinCode is set by both start methods.
     */
    private String clientEphemeralPublicKey, clientEphemeralPrivateKey, clientEvidenceMessage, activationPassword, pinCode, fad, erc;
    /**
     * registrationID lives only until the SRP session key is derived. registrationIDTemp keeps a
     * copy for the derivation-code request and for changePasswordWithFingerprint.
     */
    private String registrationID, registrationIDTemp;

    /**
     * Tells decryptData whether to blank sessionKey after a successful decryption.
     * parseActivateRequest sets it false for the first of its two decryptions and true for the
     * second.
     */
    private boolean deleteSessionKey = false;
    /**
     * Shared request body, which each sender clears and refills just before calling
     * onInvokeProcedureWithMap. Several parse methods declare a local map of the same name, which
     * hides this field inside them.
     */
    private Map<String,Object> map=new HashMap<>();


    /**
     * Builds every step callback once, so later requests reuse the same handler objects.
     */
    private VascoService(Context context,CallbackContext callbackContext) {
        this.mContext = context;
        this.callbackContext=callbackContext;
        initCallBack();

    }

    /**
     * Only the first call constructs the instance and keeps its Context. Each call hands on its
     * CallbackContext, so results go to the action that asked for them.
     */
    public static VascoService getInstance(Context context,CallbackContext callbackContext) {
        if (vascoService == null) {
            vascoService = new VascoService(context,callbackContext);
        }
        vascoService.callbackContext = callbackContext;
        return vascoService;
    }
    /**
     * Each failure handler reports the server's status code, message, raw JSON and its own step
     * name. Each success handler either sends a progress step and passes the response to the next
     * parse method, or finishes the action.
     */
    private void initCallBack() {
        //use to set device on transactional mode
        setDeviceTransactionalCallBack = new InvokeCallBackImpl() {
            @Override
            public void onSuccess(WLResponse response) {
                Log.e("VASCO", "generateEphemeralKeysSRPCallBack Succcess");
                // Step 15 here is followed at once by step 16 inside setDeviceTransactional, which
                // sends the final bind request.
                onProgress(15);
                setDeviceTransactional(response);
            }
            @Override
            public void onFailure(WLFailResponse response) {
                Map<String, Object> responseMap = new HashMap<>();
                responseMap.put("errorCode", response.getErrorStatusCode());
                responseMap.put("errorMessage", response.getErrorMsg());
                responseMap.put("stepName", "setDeviceTransactionalCallBack");
                responseMap.put("exceptionClassName", response.getClass().getName());
                responseMap.put("result", response.getResponseJSON());
                onFailureCallBack(responseMap);
            }
        };


        //handles the response of sending the derivation code
        generateAndSendDerivationCodeCallBack = new InvokeCallBackImpl() {
            @Override
            public void onSuccess(WLResponse response) {
                // This callback is passed by setDeviceTransactional, so its success is the last
                // step of both activation flows. onSuccessCallBack then marks the result
                // completed, with result true.
                onProgress(15);
                Map<String, Object> responseMap = new HashMap<>();
                responseMap.put("stepName", "generateAndSendDerivationCodeCallBack");
                responseMap.put("exceptionClassName", null);
                responseMap.put("result", true);
                onSuccessCallBack(responseMap);

            }
            @Override
            public void onFailure(WLFailResponse response) {
                Map<String, Object> responseMap = new HashMap<>();
                responseMap.put("errorCode", response.getErrorStatusCode());
                responseMap.put("errorMessage", response.getErrorMsg());
                responseMap.put("stepName", "generateAndSendDerivationCodeCallBack");
                responseMap.put("exceptionClassName", response.getClass().getName());
                responseMap.put("result", response.getResponseJSON());
                onFailureCallBack(responseMap);
            }
        };
        generateKeysAndGetActivationDataCallBack = new InvokeCallBackImpl() {
            @Override
            public void onSuccess(WLResponse response) {
                // Key-exchange flow: this handles the reply to generateKeysAndGetActivationData.
                // Success reports step 3 and continues in parseActivateRequest.
                onProgress(3);
                parseActivateRequest(response);

            }
            @Override
            public void onFailure(WLFailResponse response) {
                Map<String, Object> responseMap = new HashMap<>();
                responseMap.put("errorCode", response.getErrorStatusCode());
                responseMap.put("errorMessage", response.getErrorMsg());
                responseMap.put("stepName", "generateKeysAndGetActivationDataCallBack");
                responseMap.put("exceptionClassName", response.getClass().getName());
                responseMap.put("result", response.getResponseJSON());
                onFailureCallBack(responseMap);
            }
        };

        generateEphemeralKeysSRPCallBack = new InvokeCallBackImpl() {
            @Override
            public void onSuccess(WLResponse response) {
                Log.e("VASCO", "generateEphemeralKeysSRPCallBack Succcess");
                // SRP flow: this handles the reply to the ephemeral-key request sent by
                // startActivationWithSRP. Success reports step 3 and continues in
                // parseEphemeralKeySRPRequest.
                onProgress(3);
                parseEphemeralKeySRPRequest(response);

            }
            @Override
            public void onFailure(WLFailResponse response) {
                Map<String, Object> responseMap = new HashMap<>();
                responseMap.put("errorCode", response.getErrorStatusCode());
                responseMap.put("errorMessage", response.getErrorMsg());
                responseMap.put("stepName", "generateEphemeralKeysSRPCallBack");
                responseMap.put("exceptionClassName", response.getClass().getName());
                responseMap.put("result", response.getResponseJSON());
                onFailureCallBack(responseMap);
            }
        };
        checkResponseOnlyCallBack = new InvokeCallBackImpl() {
            // Handles the server's check of the OTP that changePasswordWithFingerprint generated
            // from the old password. Only a body with valid true goes on to change the password
            // locally, so the local change happens only after the server accepts that OTP.
            @Override
            public void onSuccess(WLResponse response) {
                Map<String, Object> responseMap = new HashMap<>();
                try {
                    // A missing body or valid key throws JSONException. That ends in the
                    // parse-failure branch below, with errorCode -1 and the raw JSON.
                    JSONObject responseJson = new JSONObject(response.getResponseJSON().getJSONObject("body").toString());
                    if (responseJson.getBoolean("valid")) {
                        String digipassFingerPrint = getDeviceDigipassFingerPrint();
                        String deviceStorageFingerPrint = getDeviceStorageFingerPrint();
                        // Both fingerprints are needed: the Digipass one binds the new password,
                        // and the storage one opens the vectors. A null has already been reported
                        // by its getter, so this branch sends nothing more and only the passwords
                        // are reset.
                        if (digipassFingerPrint != null && deviceStorageFingerPrint!=null) {
                            try {
                                SecureStorageSDK secureStorage = SecureStorageSDK.init(Constants.STORAGE_FILE_NAME, deviceStorageFingerPrint, Constants.ITERATION_COUNTER, mContext);
                                GenericResponse genericResponse=DigipassSDK.changePasswordWithFingerprint(secureStorage.getBytes(Constants.KEY_STATIC_VECTOR), secureStorage.getBytes(Constants.KEY_DYNAMIC_VECTOR), oldPassword, newPassword, digipassFingerPrint);
                                if (genericResponse.getReturnCode() != 0) {
                                    responseMap.put("errorCode", genericResponse.getReturnCode());
                                    responseMap.put("errorMessage", DigipassSDK.getMessageForReturnCode(genericResponse.getReturnCode()));
                                    responseMap.put("stepName", "changePasswordWithFingerprint");
                                    responseMap.put("exceptionClassName", "DigipassSDK");
                                    responseMap.put("result", null);
                                    onFailureCallBack(responseMap);
                                } else {
                                    // Only the dynamic vector comes from the change response. The
                                    // static vector is read again from storage and saved
                                    // unchanged, and the whole GenericResponse is sent as the
                                    // result.
                                    saveVectorsToSecureStorage(secureStorage.getBytes(Constants.KEY_STATIC_VECTOR), genericResponse.getDynamicVector());
                                    responseMap.put("stepName", "changePasswordWithFingerprint");
                                    responseMap.put("result", genericResponse);
                                    onSuccessCallBack(responseMap);
                                }
                            } catch (SecureStorageSDKException e) {
                                responseMap.put("errorCode", e.getErrorCode());
                                responseMap.put("errorMessage", DigipassSDK.getMessageForReturnCode(e.getErrorCode()));
                                responseMap.put("stepName", "changePasswordWithFingerprint CheckResponseOnlyProcedure validateOTP SecureStorageSDK.Init");
                                responseMap.put("exceptionClassName", "SecureStorageSDK");
                                responseMap.put("result", null);
                                onFailureCallBack(responseMap);
                                e.printStackTrace();
                            }
                        }
                        oldPassword ="";
                        newPassword="";
                    } else {
                        // A valid value of false is reported with errorCode -1 and the raw
                        // response text rather than the parsed JSON.
                        responseMap.put("errorCode", -1);
                        responseMap.put("errorMessage", "OTP is invalid");
                        responseMap.put("stepName", "changePasswordWithFingerprint CheckResponseOnlyProcedure validateOTP");
                        responseMap.put("exceptionClassName", "SecureStorageSDK");
                        responseMap.put("result", response.getResponseText());
                        onFailureCallBack(responseMap);
                        oldPassword ="";
                        newPassword="";
                    }
                } catch (JSONException ex) {
                    responseMap.put("errorCode", -1);
                    responseMap.put("errorMessage", "Parsed response from DIGIPASSAPPLCMD_TEST_OTP seems not containing expected outputs");
                    responseMap.put("stepName", "changePasswordWithFingerprint CheckResponseOnlyProcedure validateOTP ResponseParsing");
                    responseMap.put("result", response.getResponseJSON());
                    onFailureCallBack(responseMap);
                    ex.printStackTrace();
                    oldPassword ="";
                    newPassword="";
                }
            }
            @Override
            public void onFailure(WLFailResponse response) {
                Map<String, Object> responseMap = new HashMap<>();
                responseMap.put("errorCode", response.getErrorStatusCode());
                responseMap.put("errorMessage", response.getErrorMsg());
                responseMap.put("stepName", "changePasswordWithFingerprint CheckResponseOnlyProcedure validateOTP");
                responseMap.put("exceptionClassName", response.getClass().getName());
                responseMap.put("result", response.getResponseJSON());
                onFailureCallBack(responseMap);
            }
        };

        generateActivationDataSRPCallBack = new InvokeCallBackImpl() {
            @Override
            public void onSuccess(WLResponse response) {
                Log.e("VASCO", "generateActivationDataSRPCallBack Succcess");
                onProgress(6);
                // SRP flow: this handles the reply to the client-evidence request. Success reports
                // step 6 and continues in parseActivationDataSRPRequest.
                parseActivationDataSRPRequest(response);
            }
            @Override
            public void onFailure(WLFailResponse response) {
                Map<String, Object> responseMap = new HashMap<>();
                responseMap.put("errorCode", response.getErrorStatusCode());
                responseMap.put("errorMessage", response.getErrorMsg());
                responseMap.put("stepName", "generateActivationDataSRPCallBack");
                responseMap.put("exceptionClassName", response.getClass().getName());
                responseMap.put("result", response.getResponseJSON());
                onFailureCallBack(responseMap);
            }
        };
    }
    /**
     * Key-exchange step two. The reply lists attributes as attributeID and value pairs, collected
     * into vascoKeys, where an id that is absent gives null. The session key comes from the
     * server's encrypted public key and nonces plus the client material kept by
     * initializeProtocol. It is then used to decrypt the activation code into fad and the event
     * reactivation counter into erc.
     */
    private void parseActivateRequest(WLResponse response) {
        Map<String,Object> map=new HashMap<>();
        try {
            // The payload is read under the top-level response key, and the header is read
            // separately below. A missing key at any level throws JSONException, reported with
            // errorCode JSONError.
            JSONObject jsonObject=new JSONObject(response.getResponseJSON().getJSONObject("response").toString());
            JSONObject resultAttributeObject=jsonObject.getJSONObject("resultAttribute");
            JSONArray array=resultAttributeObject.getJSONArray("attributes");
            Map<String, String> vascoKeys=new HashMap<>();
            // If the same attributeID appears twice, HashMap.put keeps the later value.
            for(int i=0;i<array.length();i++) {
                String attributeID=array.getJSONObject(i).getString("attributeID");
                String value=array.getJSONObject(i).getString("value");
                vascoKeys.put(attributeID, value);
            }
            String encryptedServerPublicKey=vascoKeys.get("PROVFLD_ENCRYPTED_SERVER_PUBLIC_KEY");
            String serverIV=vascoKeys.get("PROVFLD_SERVER_IV");
            String encryptedNonces=vascoKeys.get("PROVFLD_ENCRYPTED_NONCES");
            String encryptedFAD=vascoKeys.get("PROVFLD_ACTIVATION_CODE");
            String fadIV=vascoKeys.get("PROVFLD_ACTIVATION_CODE_IV");
            String encryptedERC=vascoKeys.get("PROVFLD_EVENT_REACTIVATION_COUNTER");
            String ercIV=vascoKeys.get("PROVFLD_EVENT_REACTIVATION_COUNTER_IV");
            // As in the SRP flow, the response header carries the encryptedKey and requestId that
            // generateAndSendDerivationCode sends on.
            JSONObject header = response.getResponseJSON().getJSONObject("header");
            onProgress(4);
            sessionKey = DSAPPClient.generateSessionKey(clientEncryptionKey, clientPrivateKey, encryptedServerPublicKey,
                    encryptedNonces, clientNonce, serverIV).getSessionKey();
            onProgress(5);
            // sessionKey is kept after the first decryption so the second one can still use it.
            // Setting the flag true before the second call makes decryptData blank the key once
            // both decryptions are done.
            deleteSessionKey = false;
            byte[] fadBytes = decryptData(encryptedFAD, fadIV);
            onProgress(6);
            deleteSessionKey = true;
            byte[] ercBytes = decryptData(encryptedERC, ercIV);
            onProgress(7);
            // decryptData has already reported a failure when it returned null.
            if (fadBytes != null && ercBytes != null) {
                // new String without a charset uses the platform default, which is UTF-8 on
                // Android.
                fad = new String(fadBytes);
                erc = new String(ercBytes);

                // The pinCode field goes into activation here and is blanked below, both after
                // this call returns and after a caught DSAPPException or JSONException.
                activateOnlineWithFingerprint(pinCode,header);
            }
        } catch (DSAPPException e) {
            map.put("errorCode",e.getErrorCode());
            map.put("errorMessage",e.getMessage());
            map.put("stepName","parseActivateRequest");
            map.put("exceptionClassName",e.getClass().getName());
            onFailureCallBack(map);
            e.printStackTrace();
        } catch (JSONException e) {
            map.put("errorCode","JSONError");
            map.put("errorMessage",e.getMessage());
            map.put("stepName","parseActivateRequest");
            map.put("exceptionClassName",e.getClass().getName());
            onFailureCallBack(map);
            e.printStackTrace();
        }
        pinCode = "";
    }

    /**
     * Shared local tail of both flows. It activates with fad, erc, the PIN and the device
     * fingerprint, then saves the resulting vectors, and goes on to the derivation code only if
     * that save succeeds. responseHeader, from the previous server reply, supplies encryptedKey
     * and requestId for that next request.
     */
    private void activateOnlineWithFingerprint(String pinCode, JSONObject responseHeader) {
        String digipassFingerPrint = getDeviceDigipassFingerPrint();
        if (digipassFingerPrint != null) {
            ActivationResponse activationResponse = DigipassSDK.activateOnlineWithFingerprint(fad, erc, null, null, pinCode, digipassFingerPrint, null);
            int returnCode = activationResponse.getReturnCode();
            // A non-zero return code becomes a failure carrying the SDK's message for that code,
            // and the chain stops there.
            if (returnCode != 0) {
                Map<String, Object> response = new HashMap<>();
                response.put("errorCode", returnCode);
                response.put("errorMessage", DigipassSDK.getMessageForReturnCode(returnCode));
                response.put("stepName", "activateOnlineWithFingerprint");
                response.put("exceptionClassName", DigipassSDK.class.getName());
                onFailureCallBack(response);
            } else {
                onProgress(11);
                if (saveVectorsToSecureStorage(activationResponse.getStaticVector(), activationResponse.getDynamicVector()))  {
                    onProgress(12);
                    generateAndSendDerivationCode(pinCode,activationResponse,responseHeader);
                }
            }
        }
        // fad and erc are blanked whether or not activation succeeded, including when the
        // fingerprint was null.
        erc = "";
        fad = "";
    }
    /**
     * Final network step of activation. An INFO reply to the derivation-code request triggers one
     * more request to the bind procedure, carrying that reply's encryptedKey and requestId. Its
     * success closes the action through generateAndSendDerivationCodeCallBack.
     */
    private void setDeviceTransactional(WLResponse response){
        onProgress(16);
        try {
            JSONObject responseObject = response.getResponseJSON();
            JSONObject header = (JSONObject) responseObject.get("header");
            // org.json's get throws JSONException for a missing key rather than returning null. So
            // a missing header, statusCode or messageType reaches the catch below, and a header
            // that is present but not INFO sends nothing and reports nothing.
            if (header != null && header.get("statusCode") != null && header.get("messageType").equals("INFO")) {
                String encryptedKeyVal=header.getString("encryptedKey");
                map.clear();
                map.put("clazz", "com.proxym.uib.vasco.service.dto.ProFld");
                map.put("customerNumber", "");
                map.put("key", encryptedKeyVal);
                map.put("processName", "ENROLL");
                map.put("requestId", header.getString("requestId"));
                map.put("serviceName", "VASCO");
                map.put("userName", "");
                onInvokeProcedureWithMap(Constants.BIND_USER_ADAPTER, Constants.BIND_USER_PROCEDURE, "POST", map, generateAndSendDerivationCodeCallBack);
            }
        } catch (Exception e) {
            // Exceptions are only printed, so in that case the caller receives no final result for
            // the action.
            System.out.println("Exception " + e.getMessage());
        }
    }
   /**
    * Generates the derivation code with counter 1 and the current clientServerTimeShift. The
    * generation changes the dynamic vector, so the new one is saved first, and nothing is sent if
    * that save fails. encryptedKey and requestId come from responseHeader, and the registration id
    * comes from registrationIDTemp because registrationID is already null by now.
    */
   private void generateAndSendDerivationCode(String pinCode,ActivationResponse activationResponse,JSONObject responseHeader){
        String digipassFingerPrint = getDeviceDigipassFingerPrint();
        if (digipassFingerPrint != null) {
            // Uses application index 1. clientServerTimeShift stays 0 unless getServerTime has set
            // it earlier in the process.
            GenerateDerivationCodeResponse derivationCodeResponse = DigipassSDK.generateDerivationCode(activationResponse.getStaticVector(), activationResponse.getDynamicVector(), pinCode, clientServerTimeShift, Constants.CRYPTO_APPLICATION_INDEX_APP_1, digipassFingerPrint, null);
            onProgress(13);
            if (saveVectorsToSecureStorage(activationResponse.getStaticVector(), derivationCodeResponse.getDynamicVector())) {
                onProgress(14);
                String derivationCode = derivationCodeResponse.getDerivationCode();
                try {
                   String encryptedKeyVal=responseHeader.getString("encryptedKey");
                    map.clear();
                    map.put("clazz", "com.proxym.uib.vasco.service.dto.ProFld");
                    map.put("customerNumber", "");
                    map.put("key", encryptedKeyVal);
                    map.put("provfldRegistrationid", registrationIDTemp);
                    map.put("provfldDerivationCode", derivationCode);
                    map.put("provfldComponentType", "uib-provisioning");
                    map.put("processName", "ENROLL");
                    map.put("requestId", responseHeader.getString("requestId"));
                    map.put("serviceName", "VASCO");
                    map.put("userName", "");
                    // The reply goes to setDeviceTransactionalCallBack, which reports step 15 and
                    // then calls setDeviceTransactional.
                    onInvokeProcedureWithMap(Constants.BIND_USER_ADAPTER, Constants.BIND_USER_PROCEDURE, "POST", map, setDeviceTransactionalCallBack);
                } catch (Exception e) {
                   // A missing encryptedKey or requestId in responseHeader lands here, is only
                   // printed, and ends the chain without a result.
                   System.out.println("Exception " + e.getMessage());
                }
            }
        }
   }
    /**
     * Decrypts with the current sessionKey and the given IV. On success it blanks the key only
     * when deleteSessionKey is true. On failure it reports the error, blanks sessionKey regardless
     * of the flag, and returns null.
     */
    private byte[] decryptData(String encryptedData, String iv) {
        try {
            byte[] decryptedData = DSAPPClient.decryptData(encryptedData, sessionKey, iv);
            if (deleteSessionKey) {
                sessionKey = "";
            }   return decryptedData;
        } catch (DSAPPException e) {
            Map<String, Object> response = new HashMap<>();
            response.put("errorCode", e.getErrorCode());
            response.put("errorMessage", e.getMessage());
            response.put("stepName", "DecryptData");
            response.put("exceptionClassName", e.getClass().getName());
            onFailureCallBack(response);
            sessionKey = "";
        }   return null;
    }
    /**
     * Derives the fingerprint that binds the token to this device. A salt is recovered with
     * decryptWBC from an encrypted constant and IV, then passed with the Context to
     * DeviceBindingSDK. Each failure is reported here and null is returned, so callers simply stop
     * when they see null.
     */
    private String getDeviceDigipassFingerPrint(){
            String valueToDecrypt = decryptWBC(Constants.DEVICE_FINGERPRINT_DIGIPASS_SALT_ENCRYPTED, Constants.INITIALIZATION_VECTOR_DIGIPASS);
            // decryptWBC returns null after reporting its own failure, and that null also lands
            // here. So one underlying failure then yields two error results.
            if (TextUtils.isEmpty(valueToDecrypt)) {
                Map<String, Object> response = new HashMap<>();
                response.put("errorCode", -1);
                response.put("errorMessage", "valueToDecrypt is empty or null");
                response.put("exceptionClassName", NullPointerException.class.getName());
                onFailureCallBack(response);
            }else {
            try {
                return DeviceBindingSDK.getDeviceFingerprint(valueToDecrypt, mContext);
            } catch (DeviceBindingSDKException e) {
                String errorMessage = "";
                    // Only the three codes below get a text prefix. Any other code leaves the
                    // prefix empty, so the message begins with a comma before the SDK's own
                    // message and the cause.
                    switch (e.getErrorCode()) {
                        case -4402:
                            errorMessage = "Permission denied";
                            break;
                        case -4401:
                            errorMessage = "Provided context is null";
                            break;
                        case -4400:
                            errorMessage = "Internal error";
                            break;
                    }
                Map<String,Object>map=new HashMap<>();
                map.put("errorCode",e.getErrorCode());
                map.put("errorMessage",errorMessage + ", " + DigipassSDK.getMessageForReturnCode(e.getErrorCode())+", Cause : "+e.getCause());
                map.put("stepName","GetDeviceDigipassFingerPrint");
                map.put("exceptionClassName",e.getClass().getName());
                onFailureCallBack(map);
                e.printStackTrace();
            }
        }	return null;
    }

    /**
     * Opens the storage file with the storage fingerprint, replaces both vector entries, and
     * writes the file back. Returns true only after the write; a SecureStorageSDKException, or a
     * null fingerprint already reported by its getter, gives false.
     */
    private boolean saveVectorsToSecureStorage(byte[] clientStaticVector, byte[] clientDynamicVector) {
        String deviceStorageFingerPrint = getDeviceStorageFingerPrint();
        if (deviceStorageFingerPrint != null) {
            try {
                SecureStorageSDK secureStorage = SecureStorageSDK.init(Constants.STORAGE_FILE_NAME, deviceStorageFingerPrint, Constants.ITERATION_COUNTER, mContext);
                secureStorage.putBytes(Constants.KEY_STATIC_VECTOR, clientStaticVector);
                secureStorage.putBytes(Constants.KEY_DYNAMIC_VECTOR, clientDynamicVector);
                secureStorage.write(deviceStorageFingerPrint, Constants.ITERATION_COUNTER, mContext);
                return true;
            } catch (SecureStorageSDKException e) {
                Map<String, Object> response = new HashMap<>();
                response.put("errorCode", e.getErrorCode());
                response.put("errorMessage", e.getMessage());
                response.put("stepName", "saveVectorsToSecureStorage");
                response.put("exceptionClassName", e.getClass().getName());
                onFailureCallBack(response);
                e.printStackTrace();
            }
        }
        return false;
    }
    /**
     * This is SRP step two. It needs the ephemeral key pair, registrationID and activationPassword
     * stored by startActivationWithSRP. Only an INFO header with both a non-empty
     * serverEphemeralPublicKey and a non-empty salt moves on. A missing body leaves both null and
     * lands in the failure branch. The local map hides the shared field, so the field's contents
     * are left alone here.
     */
    private void parseEphemeralKeySRPRequest(WLResponse response) {
        Map<String, Object> map = new HashMap<>();
        String serverEphemeralPublicKey = null;
        String salt = null;
        try {
            JSONObject responseObject = response.getResponseJSON();
            JSONObject header = (JSONObject) responseObject.get("header");
            if (header != null && header.get("statusCode") != null && header.get("messageType").equals("INFO")) {
                JSONObject body = (JSONObject) responseObject.get("body");

                if (body != null) {
                    JSONObject result = (JSONObject) body.get("result");
                    serverEphemeralPublicKey = result.getString("serverEphemeralPublicKey");
                    // getString throws when the key is missing, so an absent
                    // serverEphemeralPublicKey or salt ends in the JSONException catch at the end
                    // of the method.
                    salt = result.getString("salt");
                }
                if (!TextUtils.isEmpty(serverEphemeralPublicKey) && !TextUtils.isEmpty(salt)) {
                    onProgress(4);
                    try {
                        // Derives the SRP session key and the client evidence message. The inputs
                        // are both ephemeral public keys, the client private key, the registration
                        // id, the activation password and the server's salt.
                        SRPSessionKeyResponse srpSessionKeyResponse = DSAPPClient.generateSRPSessionKey(clientEphemeralPublicKey, clientEphemeralPrivateKey, serverEphemeralPublicKey, registrationID, activationPassword, salt);
                        registrationIDTemp = registrationID;
                        // The password, private key and id are not read again once the session key
                        // exists. clientEphemeralPublicKey and clientEvidenceMessage are kept
                        // because verifySRPServerEvidenceMessage needs them in the next step.
                        activationPassword = null;
                        clientEphemeralPrivateKey = null;
                        registrationID = null;
                        sessionKey = srpSessionKeyResponse.getSessionKey();
                        clientEvidenceMessage = srpSessionKeyResponse.getClientEvidenceMessage();
                        onProgress(5);
                        map.clear();
                        map.put("clazz", "com.proxym.uib.vasco.service.dto.ProFld");
                        map.put("customerNumber", "");
                        map.put("key", header.getString("encryptedKey"));
                        map.put("provfldRegistrationid", registrationIDTemp);
                        map.put("provfldClientEvidentMessage", clientEvidenceMessage);
                        map.put("provfldComponentType", "uib-provisioning");
                        map.put("processName", "ENROLL");
                        map.put("requestId", header.getString("requestId"));
                        map.put("serviceName", "VASCO");
                        map.put("userName", "");
                        // Sends the client evidence message. The reply, handled by
                        // parseActivationDataSRPRequest, carries the server's evidence and the
                        // encrypted activation data.
                        onInvokeProcedureWithMap(Constants.GENERATE_KEYS_AND_GET_ACTIVATION_DATA_ADAPTER, Constants.GENERATE_ACTIVATION_DATA_SRP_PROCEDURE, "POST", map, generateActivationDataSRPCallBack);
                    } catch (DSAPPException e) {
                        map.put("isSuccessful", "NO");
                        map.put("errorCode", e.getErrorCode());
                        map.put("errorMessage", e.getMessage());
                        map.put("stepName", "generateSRPSessionKey");
                        map.put("exceptionClassName", e.getClass().getName());
                        onFailureCallBack(map);
                        e.printStackTrace();
                    }
                } else {
                    Map<String, Object> responseMap = new HashMap<>();
                    responseMap.put("isSuccessful", "NO");
                    responseMap.put("errorCode", "JSONError");
                    responseMap.put("errorMessage", "Not able to find (some of) the expected outputs while parsing serverEphemeralPublicKey response");
                    responseMap.put("stepName", "parseEphemeralKeySRPRequest");
                    responseMap.put("result", response.getResponseJSON().toString());
                    onFailureCallBack(responseMap);
                }
            } else {
                Map<String, Object> responseMap = new HashMap<>();
                responseMap.put("isSuccessful", "NO");
                responseMap.put("errorCode", "JSONError");
                responseMap.put("errorMessage", "Failure response");
                responseMap.put("stepName", "parseEphemeralKeySRPRequest");
                responseMap.put("result", response.getResponseJSON().toString());
                onFailureCallBack(responseMap);
            }
        } catch (org.json.JSONException e) {
            Map<String, Object> responseMap = new HashMap<>();
            responseMap.put("errorCode", "JSONError");
            responseMap.put("errorMessage", e.getMessage());
            responseMap.put("stepName", "parseEphemeralKeySRPRequest");
            responseMap.put("exceptionClassName", e.getClass().getName());
            onFailureCallBack(responseMap);
            e.printStackTrace();
        }
    }
    /**
     * SRP step three reads serverEvidenceMessage, plus the encryptedData, mac and
     * encryptionCounter of activationCode and of eventReactivationCounter under result.standard.
     * All seven must be non-empty to continue. A header that is not INFO skips the reading, so the
     * values stay null and the missing-output failure below is sent.
     */
    private void parseActivationDataSRPRequest(WLResponse response) {
        Map<String,Object> map=new HashMap<>();
        String encryptedFAD = null;
        String macFAD= null;
        String encryptionCounterFAD= null;
        String encryptedERC= null;
        String macERC= null;
        String encryptionCounterERC= null;
        String serverEvidenceMessage=null;
        try {
            JSONObject responseObject = response.getResponseJSON();
            JSONObject header = (JSONObject) responseObject.get("header");
            if (header != null && header.get("statusCode") != null && header.get("messageType").equals("INFO")) {
                JSONObject body = (JSONObject) responseObject.get("body");
                if (body != null) {
                    JSONObject result = (JSONObject) body.get("result");
                    if (result != null) {
                        // get and getJSONObject throw JSONException when a key is missing. So an
                        // absent standard, activationCode or eventReactivationCounter ends in the
                        // JSONException catch at the end of the method.
                        JSONObject standard = (JSONObject) result.get("standard");
                        serverEvidenceMessage = result.getString("serverEvidenceMessage");
                        if (standard != null) {
                            JSONObject standardActivationCode = standard.getJSONObject("activationCode");
                            if (standardActivationCode != null) {
                                encryptedFAD = standardActivationCode.getString("encryptedData");
                                macFAD = standardActivationCode.getString("mac");
                                encryptionCounterFAD = standardActivationCode.getString("encryptionCounter");
                            }
                            JSONObject standardReactivationCounter = standard.getJSONObject("eventReactivationCounter");
                            if (standardReactivationCounter != null) {
                                encryptedERC = standardReactivationCounter.getString("encryptedData");
                                macERC = standardReactivationCounter.getString("mac");
                                encryptionCounterERC = standardReactivationCounter.getString("encryptionCounter");
                            }
                        }
                    }else {
                        map.put("isSuccessful", "NO");
                        map.put("errorCode","");
                        map.put("errorMessage", "No data result found");
                        map.put("stepName", "verifySRPServerEvidenceMessage");
                        map.put("exceptionClassName","");
                        onFailureCallBack(map);
                        return;
                    }
                }else {
                    map.put("isSuccessful", "NO");
                    map.put("errorCode","");
                    map.put("errorMessage", "No data body found");
                    map.put("stepName", "verifySRPServerEvidenceMessage");
                    map.put("exceptionClassName","");
                    onFailureCallBack(map);
                    return;
                }
            }
            if (!TextUtils.isEmpty(serverEvidenceMessage) && !TextUtils.isEmpty(encryptedFAD) && !TextUtils.isEmpty(macFAD)
                    && !TextUtils.isEmpty(encryptionCounterFAD) && !TextUtils.isEmpty(encryptedERC) && !TextUtils.isEmpty(macERC)
                    && !TextUtils.isEmpty(encryptionCounterERC)) {
                onProgress(7);
                try {
                    // The server's evidence is checked against the client's values and the session
                    // key before anything is decrypted. A mismatch throws and stops the flow with
                    // stepName verifySRPServerEvidenceMessage.
                    DSAPPClient.verifySRPServerEvidenceMessage(clientEphemeralPublicKey, clientEvidenceMessage, serverEvidenceMessage, sessionKey);
                    clientEvidenceMessage = null;
                    clientEphemeralPublicKey = null;
                    onProgress(8);
                    try {
                        // Each decryption takes the session key, the ciphertext, its encryption
                        // counter and its mac. Progress goes through 8, 9 and 10 around the two
                        // calls.
                        byte[] fadBytes = DSAPPClient.decryptSRPData(sessionKey, encryptedFAD, encryptionCounterFAD, macFAD);
                        onProgress(9);
                        byte[] ercBytes = DSAPPClient.decryptSRPData(sessionKey, encryptedERC, encryptionCounterERC, macERC);
                        onProgress(10);
                        fad = new String(fadBytes);
                        erc = new String(ercBytes);
                        // Continues in the shared tail with the pinCode stored by
                        // startActivationWithSRP. This reply's header supplies the next request's
                        // encryptedKey and requestId.
                        activateOnlineWithFingerprint(pinCode,header);
                    } catch (DSAPPException e) {
                        map.put("isSuccessful", "NO");
                        map.put("errorCode", e.getErrorCode());
                        map.put("errorMessage", e.getMessage());
                        map.put("stepName", "decryptSRPData");
                        map.put("exceptionClassName", e.getClass().getName());
                        onFailureCallBack(map);
                        e.printStackTrace();
                    }

                } catch (DSAPPException e) {
                    map.put("isSuccessful", "NO");
                    map.put("errorCode", e.getErrorCode());
                    map.put("errorMessage", e.getMessage());
                    map.put("stepName", "verifySRPServerEvidenceMessage");
                    map.put("exceptionClassName",e.getClass().getName());
                    onFailureCallBack(map);
                    e.printStackTrace();
                }
            }else {
                Map<String,Object>responseMap=new HashMap<>();
                responseMap.put("isSuccessful", "NO");
                responseMap.put("errorCode","JSONError");
                responseMap.put("errorMessage","Not able to find (some of) the expected outputs while parsing serverEphemeralPublicKey response");
                responseMap.put("stepName","parseActivationDataSRPRequest");
                responseMap.put("result",response.getResponseJSON().toString());
                onFailureCallBack(responseMap);
            }

        } catch (org.json.JSONException e) {
            Map<String,Object>responseMap=new HashMap<>();
            responseMap.put("errorCode","JSONError");
            responseMap.put("errorMessage",e.getMessage());
            responseMap.put("stepName","parseEphemeralKeySRPRequest");
            responseMap.put("exceptionClassName",e.getClass().getName());
            onFailureCallBack(responseMap);
            e.printStackTrace();
        }
    }
    /**
     * Reports whether a dynamic vector is stored, where a null or zero-length entry counts as
     * absent. A read failure after the storage has opened is still sent as a success with result
     * false. A failure to open the storage is sent as an error.
     */
    void hasDynamicVector() {
        String deviceStorageFingerPrint = getDeviceStorageFingerPrint();
        if (deviceStorageFingerPrint != null) {
            Map<String, Object> result = new HashMap<>();
            try {
                SecureStorageSDK secureStorage = SecureStorageSDK.init(Constants.STORAGE_FILE_NAME, deviceStorageFingerPrint, Constants.ITERATION_COUNTER, mContext);
                boolean hasDynamicVector;
                try {
                    byte[] dynamicVector = secureStorage.getBytes(Constants.KEY_DYNAMIC_VECTOR);
                    hasDynamicVector = dynamicVector != null && dynamicVector.length != 0;
                    result.put("stepName", "hasDynamicVector");
                    result.put("result", hasDynamicVector);
                    onSuccessCallBack(result);
                } catch (SecureStorageSDKException e) {
                    hasDynamicVector = false;
                    result.put("errorMessage", e.getMessage());
                    result.put("stepName", "hasDynamicVector");
                    result.put("result", hasDynamicVector);
                    onSuccessCallBack(result);
                }
            } catch (SecureStorageSDKException e) {
                result.put("errorCode", e.getErrorCode());
                result.put("errorMessage", e.getMessage());
                result.put("stepName", "hasDynamicVector");
                result.put("exceptionClassName", e.getClass().getName());
                onFailureCallBack(result);
                e.printStackTrace();
            }
        }
    }

    /**
     * Same derivation as getDeviceDigipassFingerPrint but from the storage salt and IV constants.
     * This value opens and writes the secure storage file, so every vector read and write depends
     * on it.
     */
    private String getDeviceStorageFingerPrint() {
            String valueToDecrypt = decryptWBC(Constants.DEVICE_FINGERPRINT_STORAGE_SALT_ENCRYPTED, Constants.INITIALIZATION_VECTOR_STORAGE);
            if (TextUtils.isEmpty(valueToDecrypt)) {
                Map<String, Object> response = new HashMap<>();
                response.put ("errorCode", -1);
                response.put("errorMessage", "valueToDecrypt is empty or null");
                response.put("exceptionClassName", NullPointerException.class.getName());
                onFailureCallBack(response);
            }else {
                try {
                    return DeviceBindingSDK.getDeviceFingerprint(valueToDecrypt, mContext);
                } catch (DeviceBindingSDKException e) {
                    String errorMessage = "";
                   switch (e.getErrorCode()) {
                    case -4402:
                        errorMessage = "Permission denied";
                        break;
                    case -4401:
                        errorMessage = "Provided context is null";
                        break;
                    case -4400:
                        errorMessage = "Internal error";
                        break;
                    }
                    Map<String,Object>map=new HashMap<>();
                    map.put("errorCode",e.getErrorCode());
                    map.put("errorMessage",errorMessage + ", " + DigipassSDK.getMessageForReturnCode(e.getErrorCode())+", Cause : "+e.getCause());
                    map.put("stepName","getDeviceStorgeFingerPrint");
                    map.put("exceptionClassName",e.getClass().getName());
                    onFailureCallBack(map);
                    e.printStackTrace();
                }
            }

       return null;
    }

    /**
     * Decrypts a constant with the white-box tables from WBCSDKTablesImpl, using AES in CTR mode
     * and the given IV, then reads the bytes as UTF-8. The input bytes come from getBytes with the
     * platform default charset. Any failure is reported and null is returned.
     */
    private String decryptWBC(String valueToDecrypt, byte[] initializationVector) {
        if (TextUtils.isEmpty(valueToDecrypt)) {
            Map<String, Object> response = new HashMap<>();
            response.put("errorCode", -1);
            response.put("errorMessage", "valueToDecrypt is empty or null");
            response.put("exceptionClassName", NullPointerException.class.getName());
            onFailureCallBack(response);
            return null;
        }
        try {
            byte[] bytes = WBCSDK.decrypt(UtilitiesSDK.ALG_AES, UtilitiesSDK.MODE_CTR, new WBCSDKTablesImpl(), initializationVector, valueToDecrypt.getBytes());
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (WBCSDKException e) {
            Map<String,Object>map=new HashMap<>();
            map.put("errorCode",e.getErrorCode());
            map.put("errorMessage",e.getMessage());
            map.put("exceptionClassName",e.getClass().getName());
            onFailureCallBack(map);
            e.printStackTrace();
        }catch (Exception e){
            Map<String,Object>map=new HashMap<>();
            map.put("errorCode",-1);
            map.put("errorMessage",e.getMessage());
            map.put("stepName","generateCustomSignature");
            map.put("exceptionClassName",e.getClass().getName());
            onFailureCallBack(map);
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Asks the server for its time with a GET carrying an empty params array, which
     * onInvokeProcedure sends as the query value []. getServerTime parses the reply, stores the
     * shift and passes it to timeServer.
     */
    void fetchServerTime(IVascoTimeServer timeServer) {

        String[] params = new String[0];
        InvokeCallBack invokeCallBack = new InvokeCallBack() {
            @Override
            public void onSuccess(WLResponse response) {

                getServerTime(response,timeServer);
            }
            @Override
            public void onFailure(WLFailResponse response) {
                Map<String, Object> responseMap = new HashMap<>();
                responseMap.put("errorCode", response.getErrorStatusCode());
                responseMap.put("errorMessage", response.getErrorMsg());
                responseMap.put("stepName", "WLResponse wlResponse");
                responseMap.put("exceptionClassName", response.getClass().getName());
                responseMap.put("result", response.getResponseJSON());
                onFailureCallBack(responseMap);
            }
        };
        onInvokeProcedure(Constants.ADAPTER_NAME, Constants.GET_TIME_SERVER, "GET", params, invokeCallBack);
    }
    /**
     * Only a header whose statusCode equals the string "000" is accepted. Because equals compares
     * the stored object, a numeric code falls to the error branch. The body's result must be a
     * non-empty string holding the server time as a long.
     */
    private void getServerTime(WLResponse response,IVascoTimeServer timeServer){
        try {
            JSONObject responseObject = response.getResponseJSON();
            JSONObject header = (JSONObject) responseObject.get("header");
            if (header != null && header.get("statusCode") != null && header.get("statusCode").equals("000")) {
                JSONObject body = (JSONObject) responseObject.get("body");
                String serverTime=body.getString("result");
                if (!TextUtils.isEmpty(serverTime)) {

                    clientServerTimeShift = 0;
                    try {
                        // If the time is not a number, the shift stays 0 and is still passed on as
                        // a success. For example, a result of "abc" leads to
                        // timeServer.onTimeServerSuccess(0).
                        clientServerTimeShift = DigipassSDK.computeClientServerTimeShiftFromServerTime(Long.parseLong(serverTime));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    // The shift is kept in the field even when no listener is given, so later OTP
                    // and signature calls use it. Only the notification is replaced by a failure.
                    if (timeServer!=null){
                        timeServer.onTimeServerSuccess(clientServerTimeShift);
                    }else {
                        Map<String, Object> responseMap = new HashMap<>();
                        responseMap.put("isSuccessful", "NO");
                        responseMap.put("errorCode","Listener redirection error");
                        responseMap.put("errorMessage", "Not able to redirect parsing getServerTime response to next function");
                        responseMap.put("stepName", "redirect timeServer result");
                        responseMap.put("result", response.getResponseJSON().toString());
                        onFailureCallBack(responseMap);
                    }

                } else {
                    Map<String,Object> responseMap=new HashMap<>();
                    responseMap.put("isSuccessful", "NO");
                    responseMap.put("errorCode","JSONError");
                    responseMap.put("errorMessage", "Not able to find (some of) the expected outputs while parsing getServerTime response");
                    responseMap.put("stepName", "parsegetServerTimeRequest");
                    responseMap.put("result", response.getResponseJSON().toString());
                    onFailureCallBack(responseMap);
                }
            } else {
                Map<String,Object> responseMap=new HashMap<>();
                responseMap.put("isSuccessful", "NO");
                // A missing header or statusCode would already have thrown in get above, so here
                // statusCode exists but is not "000", and it becomes errorCode.
                responseMap.put("errorCode",header.get("statusCode"));
                responseMap.put("errorMessage", "Error response");
                responseMap.put("stepName", "parsegetServerTimeRequest");
                responseMap.put("result", response.getResponseJSON().toString());
                onFailureCallBack(responseMap);
            }
        } catch (org.json.JSONException e) {
        Map<String, Object> responseMap = new HashMap<>();
        responseMap.put("errorCode", "JSONError");
        responseMap.put("errorMessage", e.getMessage());
        responseMap.put("stepName", "parseServerTimeRequest");
        responseMap.put("exceptionClassName", e.getClass().getName());
        onFailureCallBack(responseMap);
        e.printStackTrace();
    }
    }

   /**
    * SRP step one stores the PIN, activation password and registration id for later steps. It then
    * makes a client ephemeral key pair and sends the public half with the caller's encryptedKey
    * and requestID. The reply goes to generateEphemeralKeysSRPCallBack.
    */
   void startActivationWithSRP(String pinCode, String activationPassword, String registrationId, String encryptedKeyVal,String requestID) {

        this.pinCode = pinCode;
        this.activationPassword = activationPassword;
        this.registrationID = registrationId;
       onProgress(1);
       try {
           SRPClientEphemeralKeyResponse srpClientEphemeralKeyResponse = DSAPPClient.generateSRPClientEphemeralKey();
           clientEphemeralPrivateKey = srpClientEphemeralKeyResponse.getClientEphemeralPrivateKey();
           clientEphemeralPublicKey = srpClientEphemeralKeyResponse.getClientEphemeralPublicKey();
           onProgress(2);
           map.clear();
           map.put("clazz","com.proxym.uib.vasco.service.dto.ProFld");
           map.put("customerNumber","");
           map.put("key",encryptedKeyVal);
           map.put("provfldRegistrationid", registrationID);
           map.put("provfldEncryptedClientPublicKeyNonce",clientEphemeralPublicKey);
           map.put("provfldComponentType", "uib-provisioning");
           map.put("processName","ENROLL");
           map.put("requestId",requestID);
           map.put("serviceName","VASCO");
           map.put("userName","");
           onInvokeProcedureWithMap(Constants.GENERATE_KEYS_AND_GET_ACTIVATION_DATA_ADAPTER, Constants.GENERATE_EPHEMERAL_KEY_SRP_PROCEDURE, "POST", map, generateEphemeralKeysSRPCallBack);

       } catch (DSAPPException e) {
           Map<String,Object> response = new HashMap<>();
           response.put("errorCode", e.getErrorCode());
           response.put("errorMessage", e.getMessage());
           response.put("stepName", "startActivationWithsSRP");
           response.put("exceptionClassName", e.getClass().getName());
           onFailureCallBack(response);
           e.printStackTrace();
       }
   }

    /**
     * Sends an intermediate OK result with isCompleted false and the step number. Keeping the
     * callback open lets later steps and the final result reach the same caller, with steps
     * running from 1 up to 16 over an activation.
     */
    private void onProgress(int step){
        Map<String, Object> response = new HashMap<>();
        response.put("isSuccessful", true);
        response.put("isCompleted", false);
        response.put("step", step);
        JSONObject jsonObject = StringUtilities.getInstance().toJson(response);
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject);
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);

    }
   /**
    * Key-exchange activation keeps the PIN for parseActivateRequest. The key request is sent only
    * if initializeProtocol succeeded; otherwise that method has already reported the failure.
    */
   public void startActivation(String pinCode, String activationCode) {
       this.pinCode = pinCode;
       if(initializeProtocol(activationCode)) {
           generateKeysAndGetActivationData();
       }
   }
    /**
     * Turns the activation code into client key material held in five fields.
     * generateKeysAndGetActivationData sends two of them, and parseActivateRequest uses three
     * others once the server's reply arrives.
     */
    private boolean initializeProtocol(String activationCode) {


        try {
            InitializeProtocolResponse initializeProtocolResponse = DSAPPClient.initializeProtocol(activationCode);
            clientEncryptionKey = initializeProtocolResponse.getClientEncryptionKey();
            encryptedClientPublicKeyAndNonce = initializeProtocolResponse.getEncryptedClientPublicKeyAndNonce();
            clientPrivateKey = initializeProtocolResponse.getClientPrivateKey();
            clientNonce = initializeProtocolResponse.getClientNonce();
            clientInitialVector = initializeProtocolResponse.getClientInitialVector();

            onProgress(2);
            return true;
        } catch (DSAPPException e) {
            Map<String,Object> response = new HashMap<>();

            response.put("errorCode", e.getErrorCode());
            response.put("errorMessage", e.getMessage());
            response.put("stepName", "InitializeProtocol");
            response.put("exceptionClassName", e.getClass().getName());
            onFailureCallBack(response);
            e.printStackTrace();
        }	return false;
    }

    private void generateKeysAndGetActivationData() {
        // Sends the encrypted public key and nonce, the client IV and a fixed third value, all as
        // the GET params query parameter.
        String[] params=new String[]{encryptedClientPublicKeyAndNonce,clientInitialVector,"y63LgL65"};
        onInvokeProcedure(Constants.GENERATE_KEYS_AND_GET_ACTIVATION_DATA_ADAPTER, Constants.GENERATE_KEYS_AND_GET_ACTIVATION_DATA_PROCEDURE,"GET",params, generateKeysAndGetActivationDataCallBack);
        // Both values are blanked right after the call, because onInvokeProcedure has already put
        // them into the query string. The reply is handled by
        // generateKeysAndGetActivationDataCallBack.
        encryptedClientPublicKeyAndNonce = "";
        clientInitialVector = "";

    }
    /**
     * Signs reference with the challenge through generateSignature. Any exception thrown on the
     * way is reported with errorCode -1.
     */
    void generateCustomSignature(String challenge, String[] amount, String[] recipientAccount, String[] reference){
        try {
            generateSignature(reference, challenge);
        }catch (Exception e){
            Map<String,Object>map=new HashMap<>();
            map.put("errorCode",-1);
            map.put("errorMessage",e.getMessage());
            map.put("stepName","generateCustomSignature");
            map.put("exceptionClassName",e.getClass().getName());
            onFailureCallBack(map);
            e.printStackTrace();
        }
    }
    /**
     * Signs data and the challenge with the stored vectors, application index 2 and
     * clientServerTimeShift, and both fingerprints must be available. Return code 0 sends the
     * signature as result. Any other code sends it with the SDK's message as a failure.
     */
    void generateSignature(String[] data, String challenge) {
        String digipassFingerPrint = getDeviceDigipassFingerPrint();
        String deviceStorageFingerPrint = getDeviceStorageFingerPrint();
        if (digipassFingerPrint != null && deviceStorageFingerPrint!=null) {
            Map<String,Object>map=new HashMap<>();
            try {

                SecureStorageSDK secureStorage = SecureStorageSDK.init(Constants.STORAGE_FILE_NAME, deviceStorageFingerPrint, Constants.ITERATION_COUNTER, mContext);
                GenerationResponse response = DigipassSDK.generateSignature(secureStorage.getBytes(Constants.KEY_STATIC_VECTOR), secureStorage.getBytes(Constants.KEY_DYNAMIC_VECTOR), data, challenge, clientServerTimeShift, Constants.CRYPTO_APPLICATION_INDEX_APP_2, digipassFingerPrint);
                // The dynamic vector changes with each generation, so it is saved before the
                // return code is checked.
                saveVectorsToSecureStorage(secureStorage.getBytes(Constants.KEY_STATIC_VECTOR), response.getDynamicVector());
                if (response.getReturnCode() != 0) {
                    map.put ("errorCode", response.getReturnCode());
                    map.put("errorMessage", DigipassSDK.getMessageForReturnCode(response.getReturnCode()));
                    map.put("stepName", "GenerateSignature");
                    map.put("exceptionClassName","DigipassSDK");
                    map.put("result", response.getResponse());
                    onFailureCallBack(map);
                } else {
                    map.put("stepName", "GenerateSignature");
                    map.put("result",  response.getResponse());
                    onSuccessCallBack(map);
                }
            } catch (SecureStorageSDKException e) {
                map.put ("errorCode", e.getErrorCode());
                map.put("errorMessage", e.getMessage());
                map.put("stepName", "generateSignature");
                map.put("exceptionClassName",e.getClass().getName());
                onFailureCallBack(map);
                e.printStackTrace();
            }
        }
    }

    /**
     * Password change in two stages. An OTP made with the old password is sent to the server, and
     * checkResponseOnlyCallBack applies the change only if the server marks it valid. The
     * passwords wait in fields until then.
     */
    void changePasswordWithFingerprint(String oldPassword,String newPassword) {
        this.oldPassword=oldPassword;
        this.newPassword=newPassword;
        String digipassFingerPrint = getDeviceDigipassFingerPrint();
        String deviceStorageFingerPrint = getDeviceStorageFingerPrint();
        if (digipassFingerPrint != null && deviceStorageFingerPrint != null) {
            Map<String, Object> result = new HashMap<>();
            try {
                SecureStorageSDK secureStorage = SecureStorageSDK.init(Constants.STORAGE_FILE_NAME, deviceStorageFingerPrint, Constants.ITERATION_COUNTER, mContext);
                // Application index 1 is used for the OTP that proves the old password, unlike the
                // 2 used for signatures.
                GenerationResponse response = DigipassSDK.generateResponseOnly(secureStorage.getBytes(Constants.KEY_STATIC_VECTOR), secureStorage.getBytes(Constants.KEY_DYNAMIC_VECTOR), oldPassword, clientServerTimeShift, Constants.CRYPTO_APPLICATION_INDEX_APP_1, digipassFingerPrint);
                // The new dynamic vector is stored before the return code is checked and before
                // the server has answered.
                saveVectorsToSecureStorage(secureStorage.getBytes(Constants.KEY_STATIC_VECTOR), response.getDynamicVector());
                if (response.getReturnCode() != 0) {
                    result.put("errorCode", response.getReturnCode());
                    result.put("errorMessage", DigipassSDK.getMessageForReturnCode(response.getReturnCode()));
                    result.put("stepName", "DigipassSDK.GenerateResponseOnly");
                    result.put("exceptionClassName", null);
                    result.put("result", null);
                    onFailureCallBack(result);
                } else {
                    // The POST branch of onInvokeProcedure reads only params[0], the OTP, and
                    // params[3], the registration id. registrationIDTemp is only assigned in
                    // parseEphemeralKeySRPRequest, so it is null unless an SRP activation has run
                    // in this process.
                    String[] params = new String[]{response.getResponse(), null, null, registrationIDTemp};
                    onInvokeProcedure(Constants.CHECK_RESPONSE_ONLY_ADAPTER, Constants.CHECK_RESPONSE_ONLY_PROCEDURE, "POST", params, checkResponseOnlyCallBack);
                }
            } catch (SecureStorageSDKException e) {
                result.put("errorCode", e.getErrorCode());
                result.put("errorMessage", e.getMessage());
                result.put("stepName", "changePasswordWithFingerprint");
                result.put("exceptionClassName", e.getClass().getName());
                onFailureCallBack(result);
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the password fatal counter from the token properties held in the stored vectors, with
     * no server call.
     */
    void getPasswordFatalCounter() {
        String deviceStorageFingerPrint = getDeviceStorageFingerPrint();
        if (deviceStorageFingerPrint != null) {
            Map<String, Object> result = new HashMap<>();
            try {
                SecureStorageSDK secureStorage = SecureStorageSDK.init(Constants.STORAGE_FILE_NAME, deviceStorageFingerPrint, Constants.ITERATION_COUNTER, mContext);
                DigipassPropertiesResponse digipassProperties = DigipassSDK.getDigipassProperties(secureStorage.getBytes(Constants.KEY_STATIC_VECTOR), secureStorage.getBytes(Constants.KEY_DYNAMIC_VECTOR));
                result.put("stepName", "getPasswordFatalCounter");
                result.put("result", digipassProperties.getPasswordFatalCounter());
                onSuccessCallBack(result);
            } catch (SecureStorageSDKException e) {
                result.put("errorCode", e.getErrorCode());
                result.put("errorMessage", e.getMessage());
                result.put("stepName", "getPasswordFatalCounter");
                result.put("exceptionClassName", e.getClass().getName());
                onFailureCallBack(result);
                e.printStackTrace();
            }
        }
    }

    /**
     * Checks only the checksum of an SRP password, locally through DSAPPClient. It makes no server
     * call and touches no stored state.
     */
    void validateUserPassword(String password) {
        Map<String, Object> result = new HashMap<>();
        try {
            DSAPPClient.validateSRPUserPasswordChecksum(password);
            result.put( "result", true);
            onSuccessCallBack(result);
        }catch (DSAPPException e){
            result.put("errorCode", e.getErrorCode());
            result.put("errorMessage", e.getMessage());
            result.put( "exceptionClassName", e.getClass().getName());
            onFailureCallBack(result);
            e.printStackTrace();
        }
    }


    /**
     * Works like getPasswordFatalCounter but returns the token status from the same properties.
     */
    void getDigipassStatus() {
        String deviceStorageFingerPrint = getDeviceStorageFingerPrint();
        if (deviceStorageFingerPrint != null) {
            Map<String, Object> result = new HashMap<>();
            try {
                SecureStorageSDK secureStorage = SecureStorageSDK.init(Constants.STORAGE_FILE_NAME, deviceStorageFingerPrint, Constants.ITERATION_COUNTER, mContext);
                DigipassPropertiesResponse digipassProperties = DigipassSDK.getDigipassProperties(secureStorage.getBytes(Constants.KEY_STATIC_VECTOR), secureStorage.getBytes(Constants.KEY_DYNAMIC_VECTOR));
                result.put("stepName", "getDigipassStatus");
                result.put("result", digipassProperties.getStatus());
                onSuccessCallBack(result);
            } catch (SecureStorageSDKException e) {
                result.put("errorCode", e.getErrorCode());
                result.put("errorMessage", e.getMessage());
                result.put("stepName", "getDigipassStatus");
                result.put("exceptionClassName", e.getClass().getName());
                onFailureCallBack(result);
                e.printStackTrace();
            }
        }
    }

    /**
     * GET sends params as the adapter's "params" query parameter, a JSON array. For POST the body is built here from fixed fields,
     * with params[0] and params[3] filling the key and registration fields. Any other method sends
     * nothing. Every exception is only printed, so the callback never fires.
     */
    private void onInvokeProcedure(final String ADAPTER_NAME, final String PROCEDURE_NAME, final String METHOD, String[] params,
                                   final InvokeCallBack invokeCallBack) {
        try {

            // For example, adapter A and procedure P give the path /adapters/A/P.
            URI adapterPath = new URI("/adapters/" + ADAPTER_NAME + "/"
                    + PROCEDURE_NAME);
            WLResourceRequest request = new WLResourceRequest(adapterPath,
                    METHOD);
            if (METHOD.equals("POST")) {
                // Only provfldRegistrationid and provfldEncryptedClientPublicKeyNonce come from
                // params. Every other field of the body is a literal.
                JSONObject input = new JSONObject();
                input.put("clazz", "com.proxym.uib.vasco.models.VascoRequest");
                input.put("customerNumber", "");
                input.put("key", "KEY_PLACEHOLDER");
                input.put("provfldRegistrationid", params[3]);
                input.put("provfldEncryptedClientPublicKeyNonce", params[0]);
                input.put("provfldComponentType", "uib-provisioning");
                input.put("processName", "ENROLL");
                input.put("requestId", "3e59a450");
                input.put("serviceName", "VASCO");
                input.put("userName", "");
                request.send(input,new VascoInvokeListener(invokeCallBack));
            } else if (METHOD.equals("GET")) {
                // For example, params {"a","b"} become the query value ["a","b"], and an empty
                // array becomes [].
                request.setQueryParameter("params", new JSONArray(Arrays.asList(params)).toString());
                request.send(new VascoInvokeListener(invokeCallBack));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * GET sends no body and ignores params; any other method sends params, converted to JSON, as
     * the body. Exceptions are only printed, and the callback then never fires.
     */
    private void onInvokeProcedureWithMap(final String ADAPTER_NAME, final String PROCEDURE_NAME, final String METHOD, Map<String, Object> params,
                                    final InvokeCallBack invokeCallBack) {
        try {

            URI adapterPath = new URI("/adapters/" + ADAPTER_NAME + "/"
                    + PROCEDURE_NAME);
            WLResourceRequest request = new WLResourceRequest(adapterPath,
                    METHOD);
            if (METHOD.equals("GET")) {
                request.send(new VascoInvokeListener(invokeCallBack));
            } else {
                request.send(StringUtilities.getInstance().toJson(params),new VascoInvokeListener(invokeCallBack));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the result completed and sets the three error fields to null, replacing any values the
     * caller already put there. The map is then sent with status OK.
     */
    private void onSuccessCallBack(Map<String,Object>map){
        map.put("isSuccessful",true);
        map.put("isCompleted",true);
        map.put("errorCode",null);
        map.put("errorMessage",null);
        map.put("exceptionClassName",null);
        sendPluginResult(callbackContext,map, PluginResult.Status.OK);
    }
    /**
     * Adds only isSuccessful false, so a failure map carries whatever fields the caller set and no
     * isCompleted. It is sent with status ERROR.
     */
    private void onFailureCallBack(Map<String,Object>map){
        map.put("isSuccessful",false);
        sendPluginResult(callbackContext,map, PluginResult.Status.ERROR);
    }
    /**
     * keepCallback stays true on every result, success and failure alike, so the callback is never
     * closed. One action can therefore receive several results, such as two errors from a nested
     * fingerprint failure.
     */
    void sendPluginResult(CallbackContext callbackContext, Map<String,Object>map, PluginResult.Status status){
        JSONObject jsonObject=StringUtilities.getInstance().toJson(map);
        PluginResult pluginResult = new PluginResult(status, jsonObject);
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);
    }
}
