/*
 * Carries a session key together with the client initial vector and encrypted server nonce that go
 * with it; the three strings are fixed at construction and read back unchanged.
 */
package com.cyvevex.dsapp.client.responses;

public class GenerateSessionKeyResponse {

    private final String sessionKey;
    private final String clientInitialVector;
    private final String encryptedServerNonce;

    public GenerateSessionKeyResponse(String sessionKey, String clientInitialVector, String encryptedServerNonce) {
        this.sessionKey = sessionKey;
        this.clientInitialVector = clientInitialVector;
        this.encryptedServerNonce = encryptedServerNonce;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public String getClientInitialVector() {
        return clientInitialVector;
    }

    public String getEncryptedServerNonce() {
        return encryptedServerNonce;
    }
}
