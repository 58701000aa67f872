package com.cyvevex.digipass.sdk.responses;

public class GenerateDerivationCodeResponse {

    private final int returnCode;
    private final String derivationCode;
    private final byte[] dynamicVector;

    public GenerateDerivationCodeResponse(int returnCode, String derivationCode, byte[] dynamicVector) {
        this.returnCode = returnCode;
        this.derivationCode = derivationCode;
        this.dynamicVector = dynamicVector;
    }

    /** 0 on success, else a code that DigipassSDK.getMessageForReturnCode explains. */
    public int getReturnCode() {
        return returnCode;
    }

    public String getDerivationCode() {
        return derivationCode;
    }

    public byte[] getDynamicVector() {
        return dynamicVector;
    }
}
