package com.cyvevex.digipass.sdk.responses;

public class DigipassPropertiesResponse {

    private final int returnCode;
    private final int status;
    private final int passwordFatalCounter;

    public DigipassPropertiesResponse(int returnCode, int status, int passwordFatalCounter) {
        this.returnCode = returnCode;
        this.status = status;
        this.passwordFatalCounter = passwordFatalCounter;
    }

    /** 0 on success, else a code that DigipassSDK.getMessageForReturnCode explains. */
    public int getReturnCode() {
        return returnCode;
    }

    public int getStatus() {
        return status;
    }

    public int getPasswordFatalCounter() {
        return passwordFatalCounter;
    }
}
