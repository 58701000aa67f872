package com.cyvevex.dsapp.client.exceptions;

/**
 * A failure of a DSAPPClient call. The numeric error code is also carried in the message.
 */
public class DSAPPException extends Exception {

    private final int errorCode;

    public DSAPPException(int errorCode) {
        this(errorCode, null);
    }

    public DSAPPException(int errorCode, Throwable cause) {
        super("DSAPP error " + errorCode, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
