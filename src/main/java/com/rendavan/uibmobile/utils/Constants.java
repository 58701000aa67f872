/*
 * Shared string and number constants: action names matching the plugin's switch labels, request
 * field names, provisioning and crypto settings, adapter and procedure names, and the keys of the
 * result maps sent back to JavaScript. Nothing is computed here; fields are only declared.
 */
package com.rendavan.uibmobile.utils;

/*
 * Contains most imporant constants used by VascoService.
 */
public class Constants {

    /**
     * Each ACTION_ value must equal the matching case label in MobileProvisioningPlugin.execute,
     * which compares literal strings rather than these fields.
     */
    public final static String ACTION_HAS_DYNAMIC_VECTOR = "hasDynamicVector";
    public final static String ACTION_ACTIVATE_AND_BIND_USER_WITH_SRP = "activateAndBindUserWithSRP";
    public final static String ACTION_GENERATE_SIGNATURE = "generateSignature";
    public final static String ACTION_GENERATE_CUSTOM_SIGNATURE = "generateCustomSignature";
    public final static String ACTION_DIGIPASS_STATUS = "digipassStatus";
    public final static String ACTION_VALIDATE_USER_PASSWORD = "validateUserPassword";
    public final static String ACTION_CHANGE_PASSWORD = "changePassword";
    public final static String ACTION_PASSWORD_FATAL_COUNTER = "passwordFatalCounter";
    /**
     * Unlike the ACTION_ fields, this field and the connector names below are not final. Any code
     * can reassign them at run time, and every later reader sees the new value.
     */
    public static String HAS_STATIC_VECTOR_ACTION_NAME = "HAS_STATIC_VECTOR_ACTION";

    public static String VASCO_CONNECTOR_ACTIVATION_PASSWORD = "activationPassword";
    public static String VASCO_CONNECTOR_PASSWORD = "password";
    public static String VASCO_CONNECTOR_OLD_PASSWORD = "oldPassword";
    public static String VASCO_CONNECTOR_DATA_FIELDS = "dataFields";
    public static String VASCO_CONNECTOR_NEW_PASSWORD = "NewPassword";
    public static String VASCO_CONNECTOR_PIN_CODE = "pinCode";
    /**
     * Relative path with no leading slash.
     */
    public static String GET_TIME_SERVER = "vasco/getServerTime";

    /**
     * The final int values in this group are compile-time constants that get inlined into callers,
     * so changing one means recompiling those callers.
     */
    public static final String PROVFLD_COMPONENT_TYPE = "uib-provisioning";
    public static final String PROVFLD_REGISTRATIONID = "REGISTRATION_ID";
    public static final int PROVFLD_DSAPP_VERSION = 2;
    public static final int PROVFLD_REQUEST_TYPE = 0;
    public static final int ITERATION_COUNTER = 300;
    // Derivation Algoritms
    public static final int GENERATE_AND_SEND_DERIVATION_CODE = 1;
    /**
     * Paired with GENERATE_AND_SEND_DERIVATION_CODE above as two distinct codes, 1 and 2.
     */
    public static final int GENERATE_KEYS_AND_GET_ACTIVATIONDATA = 2;
    /**
     * Fixed hex strings that are kept as text; this class does not decode them.
     */
    public static final String DEVICE_FINGERPRINT_STORAGE_SALT_ENCRYPTED = "B40EEB38ED45E892F7624547647B8712615EFA4692EEC8ED29B232558AF9F63EDFFA8C923B7B82BB772A54ACEF037334A2E254CF9338E56D30CF6A22061A8DAC";
    public static final String DEVICE_FINGERPRINT_DIGIPASS_SALT_ENCRYPTED ="8CC3A72E657E1A7DABD2C491A039DBBCE9E1036848A3329EABD542DAE189740DC910105598EDF9D246F4FB53D4809C19E32CE7AA9CA3DF8811C74B6B18D6C6E0";
    public final static String STORAGE_FILE_NAME = "uibSecUser";
    /**
     * A literal run of asterisks used unchanged. Its length is part of its value, so edit it only
     * by replacing the whole literal.
     */
    public final static String kVascoSignaturePaddding = "****************************************************************";
    public final static String SHA256_SALT = "SHA256_SALT_PLACEHOLDER";
    public final static String SHA1_SALT = "SHA1_SALT_PLACEHOLDER";
    /**
     * Sixteen bytes each. Both arrays hold the same bytes but are separate objects. Because they
     * are public, static and non-final arrays, any caller can overwrite their elements, and that
     * changes them for every later use.
     */
    public static byte[] INITIALIZATION_VECTOR_STORAGE = new byte[]{(byte) 0xA4, (byte) 0x45, (byte) 0x10, (byte) 0xA5, (byte) 0x57, (byte) 0xC4, (byte) 0x74, (byte) 0xB5, (byte) 0xE5, (byte) 0x65, (byte) 0xA7, (byte) 0x74, (byte) 0xF5, (byte) 0xA7, (byte) 0x74, (byte) 0xF5};
    public static byte[] INITIALIZATION_VECTOR_DIGIPASS = new byte[]{(byte) 0xA4, (byte) 0x45, (byte) 0x10, (byte) 0xA5, (byte) 0x57, (byte) 0xC4, (byte) 0x74, (byte) 0xB5, (byte) 0xE5, (byte) 0x65, (byte) 0xA7, (byte) 0x74, (byte) 0xF5, (byte) 0xA7, (byte) 0x74, (byte) 0xF5};
    /**
     * Distinct application indexes, 1 and 2.
     */
    public static final int CRYPTO_APPLICATION_INDEX_APP_1 = 1;
    public static final int CRYPTO_APPLICATION_INDEX_APP_2 = 2;
    public static final String KEY_STATIC_VECTOR = "staticVector";
    public static final String KEY_DYNAMIC_VECTOR = "dynamicVector";
    public static final String KEY_SERVER_TIME = "serverTime";

    // Connectors
    public static String ADAPTER_NAME = "Invoke";
    public static String BIND_USER_ADAPTER = "Invoke";
    public static String BIND_USER_PROCEDURE = "core/continue";

    /**
     * Both SRP procedures share the value core/continue with BIND_USER_PROCEDURE.
     */
    public static String GENERATE_EPHEMERAL_KEY_SRP_PROCEDURE = "core/continue";
    public static String GENERATE_ACTIVATION_DATA_SRP_PROCEDURE = "core/continue";
    /**
     * A full adapter path, unlike the short procedure names around it.
     */
    public static String GENERATE_ACTIVATION_PATH = "adapters/Invoke/provisioning/generateActivation";
    public static String CHECK_RESPONSE_ONLY_ADAPTER = "Invoke";
    public static String CHECK_RESPONSE_ONLY_PROCEDURE = "checkResponseOnly";
    public static String GENERATE_KEYS_AND_GET_ACTIVATION_DATA_ADAPTER = "Invoke";
    public static String GENERATE_KEYS_AND_GET_ACTIVATION_DATA_PROCEDURE = "generateKeysAndGetActivationData";
    public static String ACTIVATE_AND_BIND_USER_CALLBACK_NAME = "activateAndBindUserCallBack";
    public static String GENERATE_SIGNATURE_ACTION_NAME = "generateSignature";
    public static String GENERATE_SIGNATURE_SIGN_CALLBACK_NAME = "activateAndBindUserCallBack";
    public static String CHANGE_PASSWORD_ACTION_NAME = "changePassword";
    public static String CHANGE_PASSWORD_CALLBACK_NAME = "changePasswordCallBack";

    // Keys for the result callback

    public static final String STEP = "step";
    /**
     * Keys of the result maps built in MobileProvisioningPlugin and passed to sendPluginResult.
     * STEP_NAME records the failing stage, for example inputsVerification or execute.
     */
    public static final String RESULT = "result";
    public static final String STEP_NAME = "stepName";
    public static final String ERROR_MESSAGE = "errorMessage";
    public static final String ERROR_CODE = "errorCode";
    public static final String IS_SUCCESSFUL = "isSuccessful";
    public static final String IS_COMPLETED = "isCompleted";
    /**
     * Set only on the plugin's JSON-error path, where it holds the exception's class name.
     */
    public static final String EXCEPTION_CLASS_NAME = "exceptionClassName";
}
