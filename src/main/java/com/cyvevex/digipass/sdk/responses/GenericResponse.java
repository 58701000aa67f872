package com.cyvevex.digipass.sdk.responses;

public class GenericResponse {

    private final int returnCode;
    private final byte[] dynamicVector;

    public GenericResponse(int returnCode, byte[] dynamicVector) {
        this.returnCode = returnCode;
        this.dynamicVector = dynamicVector;
    }

    /** 0 on success, else a code that DigipassSDK.getMessageForReturnCode explains. */
    public int getReturnCode() {
        return returnCode;
    }

    public byte[] getDynamicVector() {
        return dynamicVector;
    }
}
