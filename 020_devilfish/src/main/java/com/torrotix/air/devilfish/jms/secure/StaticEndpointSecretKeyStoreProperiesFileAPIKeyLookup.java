package com.torrotix.air.devilfish.jms.secure;

/**
 * Maps an endpoint id to a static endpoint id, which in turn is used to look up
 * the api key.
 */
public class StaticEndpointSecretKeyStoreProperiesFileAPIKeyLookup implements APIKeyLookup {

    private final String staticEndpointId;
    private final SecretKeyStorePropertiesFile keyStore;

    public StaticEndpointSecretKeyStoreProperiesFileAPIKeyLookup(String endpointId, SecretKeyStorePropertiesFile propsFile) {
        this.staticEndpointId = endpointId;
        this.keyStore = propsFile;
    }

    /**
     * Ignores the given id and always looks up the api key of the endpoint id fixed at
     * construction.
     */
    @Override
    public String getApiKey(String agentEndpointId) {
        return keyStore.getApiKey(staticEndpointId);
    }

}
