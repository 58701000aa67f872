/*
 * Pairs the public and private halves of the client's SRP ephemeral key as strings, with the
 * public half first in the constructor; both are fixed once built.
 */
package com.cyvevex.dsapp.client.responses;

public class SRPClientEphemeralKeyResponse {

    private final String clientEphemeralPublicKey;
    private final String clientEphemeralPrivateKey;

    public SRPClientEphemeralKeyResponse(String clientEphemeralPublicKey, String clientEphemeralPrivateKey) {
        this.clientEphemeralPublicKey = clientEphemeralPublicKey;
        this.clientEphemeralPrivateKey = clientEphemeralPrivateKey;
    }

    public String getClientEphemeralPublicKey() {
        return clientEphemeralPublicKey;
    }

    public String getClientEphemeralPrivateKey() {
        return clientEphemeralPrivateKey;
    }
}
