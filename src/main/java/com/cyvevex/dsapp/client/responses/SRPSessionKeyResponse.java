/*
 * Pairs the SRP session key with the client evidence message, both fixed at construction.
 */
package com.cyvevex.dsapp.client.responses;

public class SRPSessionKeyResponse {

    private final String sessionKey;
    private final String clientEvidenceMessage;

    public SRPSessionKeyResponse(String sessionKey, String clientEvidenceMessage) {
        this.sessionKey = sessionKey;
        this.clientEvidenceMessage = clientEvidenceMessage;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public String getClientEvidenceMessage() {
        return clientEvidenceMessage;
    }
}
