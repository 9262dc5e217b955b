package com.torrotix.air.devilfish.jms.secure;

/**
 * Finds the API key an endpoint's messages are encrypted under.
 */
public interface APIKeyLookup {

    /**
     * @return the key, or null if the endpoint has none
     */
    String getApiKey(String agentEndpointId);
}
