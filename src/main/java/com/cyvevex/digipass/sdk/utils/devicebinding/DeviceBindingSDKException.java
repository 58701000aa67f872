package com.cyvevex.digipass.sdk.utils.devicebinding;

/**
 * A failure of the device binding. The numeric error code is also carried in the message.
 */
public class DeviceBindingSDKException extends Exception {

    private final int errorCode;

    public DeviceBindingSDKException(int errorCode, Throwable cause) {
        super("Device binding error " + errorCode, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
