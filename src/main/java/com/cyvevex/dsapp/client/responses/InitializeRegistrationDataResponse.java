/*
 * Carries the five strings that registration initialization produces, fixed at construction and
 * returned as they are by the getters; InitializeProtocolResponse reuses the class unchanged. The
 * constructor takes them in the order they are declared: key, encrypted public key and nonce,
 * private key, initial vector, nonce. All five are Strings, so swapping two arguments compiles
 * without complaint.
 */
package com.cyvevex.dsapp.client.responses;

public class InitializeRegistrationDataResponse {

    private final String clientEncryptionKey;
    private final String encryptedClientPublicKeyAndNonce;
    private final String clientPrivateKey;
    private final String clientInitialVector;
    private final String clientNonce;

    public InitializeRegistrationDataResponse(String clientEncryptionKey, String encryptedClientPublicKeyAndNonce, String clientPrivateKey, String clientInitialVector, String clientNonce) {
        this.clientEncryptionKey = clientEncryptionKey;
        this.encryptedClientPublicKeyAndNonce = encryptedClientPublicKeyAndNonce;
        this.clientPrivateKey = clientPrivateKey;
        this.clientInitialVector = clientInitialVector;
        this.clientNonce = clientNonce;
    }

    public String getClientEncryptionKey() {
        return clientEncryptionKey;
    }

    public String getEncryptedClientPublicKeyAndNonce() {
        return encryptedClientPublicKeyAndNonce;
    }

    public String getClientPrivateKey() {
        return clientPrivateKey;
    }

    public String getClientInitialVector() {
        return clientInitialVector;
    }

    public String getClientNonce() {
        return clientNonce;
    }
}
