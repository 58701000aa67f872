/*
 * Holds four strings from decrypting activation data: the registration data, its public part, an
 * encrypted server nonce and a client initial vector, all fixed at construction.
 */
package com.cyvevex.dsapp.client.responses;

public class DecryptActivationDataResponse {

    private final String registrationData;
    private final String registrationPublicData;
    private final String encryptedServerNonce;
    private final String clientInitialVector;

    public DecryptActivationDataResponse(String registrationData, String registrationPublicData, String encryptedServerNonce, String clientInitialVector) {
        this.registrationData = registrationData;
        this.registrationPublicData = registrationPublicData;
        this.encryptedServerNonce = encryptedServerNonce;
        this.clientInitialVector = clientInitialVector;
    }
}
