package com.torrotix.air.devilfish.jms.secure;

/**
 * Secret keys of endpoints, each stored under an endpoint id and an API key.
 */
public interface SecretKeyStore {

    String getApiKey(String agentEndpointId);

    /**
     * @return the secret, or null if none is stored
     */
    byte[] getSecretKey(String agentEndpointId, String apiKey);

    void addSecretKey(String agentEndpointId, String apiKey, byte[] secretKey);

    boolean removeSecretKey(String agentEndpointId, String apiKey);

    /**
     * Makes a new API key and secret for the endpoint and stores them.
     */
    APIKeyPair generateKeyPair(String agentEndpointId);
}
