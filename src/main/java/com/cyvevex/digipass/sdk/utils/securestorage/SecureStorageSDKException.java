package com.cyvevex.digipass.sdk.utils.securestorage;

/**
 * A failure of the secure storage. The numeric error code is also carried in the message.
 */
public class SecureStorageSDKException extends Exception {

    private final int errorCode;

    public SecureStorageSDKException(int errorCode, Throwable cause) {
        super("Secure storage error " + errorCode, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
