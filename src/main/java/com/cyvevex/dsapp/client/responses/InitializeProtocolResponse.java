package com.cyvevex.dsapp.client.responses;

/**
 * The same fields as the registration data, which initializeProtocol returns under its own name.
 */
public class InitializeProtocolResponse extends InitializeRegistrationDataResponse {

    public InitializeProtocolResponse(String clientEncryptionKey, String encryptedClientPublicKeyAndNonce, String clientPrivateKey,
            String clientInitialVector, String clientNonce) {
        super(clientEncryptionKey, encryptedClientPublicKeyAndNonce, clientPrivateKey, clientInitialVector, clientNonce);
    }
}
