package com.cyvevex.digipass.sdk.responses;

public class ActivationResponse {

    private final int returnCode;
    private final byte[] staticVector;
    private final byte[] dynamicVector;

    public ActivationResponse(int returnCode, byte[] staticVector, byte[] dynamicVector) {
        this.returnCode = returnCode;
        this.staticVector = staticVector;
        this.dynamicVector = dynamicVector;
    }

    /** 0 on success, else a code that DigipassSDK.getMessageForReturnCode explains. */
    public int getReturnCode() {
        return returnCode;
    }

    public byte[] getStaticVector() {
        return staticVector;
    }

    public byte[] getDynamicVector() {
        return dynamicVector;
    }
}
