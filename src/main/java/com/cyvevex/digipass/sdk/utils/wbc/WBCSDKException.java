package com.cyvevex.digipass.sdk.utils.wbc;

/**
 * A failure of a WBCSDK call. The numeric error code is also carried in the message.
 */
public class WBCSDKException extends Exception {

    private final int errorCode;

    public WBCSDKException(int errorCode) {
        super("WBCSDK error " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
