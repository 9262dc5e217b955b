/*
 * Returns the same API key, fixed at construction, for every endpoint id it is asked about.
 */
package com.torrotix.air.devilfish.jms.secure;

public class APIKeyLookupStatic implements APIKeyLookup {
    private final String key;

    public APIKeyLookupStatic(String key) {
        this.key = key;
    }
    @Override
    public String getApiKey(String agentEndpointId) {
        return key;
    }
}
