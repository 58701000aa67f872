package com.cyvevex.digipass.sdk.responses;

public class GenerationResponse {

    private final int returnCode;
    private final String response;
    private final byte[] dynamicVector;

    public GenerationResponse(int returnCode, String response, byte[] dynamicVector) {
        this.returnCode = returnCode;
        this.response = response;
        this.dynamicVector = dynamicVector;
    }

    /** 0 on success, else a code that DigipassSDK.getMessageForReturnCode explains. */
    public int getReturnCode() {
        return returnCode;
    }

    public String getResponse() {
        return response;
    }

    public byte[] getDynamicVector() {
        return dynamicVector;
    }
}
