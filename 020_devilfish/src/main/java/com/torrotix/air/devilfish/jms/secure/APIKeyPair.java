package com.torrotix.air.devilfish.jms.secure;

/**
 * An API key and the secret key stored under it.
 */
public class APIKeyPair {
    private final String apiKey;
    private final byte[] secretKey;

    public APIKeyPair(String apiKey, byte[] secretKey) {
        this.apiKey = apiKey;
        this.secretKey = secretKey;
    }

    public String getAPIKey() {
        return apiKey;
    }

    public byte[] getSecretKey() {
        return secretKey;
    }
}
