package com.torrotix.air.devilfish.jms;

import com.torrotix.air.devilfish.jms.secure.APIKeyLookup;
import com.torrotix.air.devilfish.jms.secure.EndpointIdSelector;
import com.torrotix.air.devilfish.jms.secure.SecretKeyStore;

import org.apache.log4j.Logger;

/**
 * Holds API key, secret key, and endpoint id configurations for the 
 * JMS bridge implementation.
 */
public class JmsBridgeUtilConfig {
    /* The logger */
    private final static Logger log = Logger.getLogger(JmsBridgeUtilConfig.class);
    
    private final SecretKeyStore keyStore;
    private final APIKeyLookup apiKeyLookup;
    private final EndpointIdSelector idSelector;
    
    /**
     * Default constructor
     */
    public JmsBridgeUtilConfig() {
        this.keyStore = null;
        this.apiKeyLookup = null;
        this.idSelector = null;
    }
    
    /**
     * Constructor
     * @param store
     * @param keyLookup
     * @param selector
     */
    public JmsBridgeUtilConfig(SecretKeyStore store, APIKeyLookup keyLookup,
        EndpointIdSelector selector) {    
        this.keyStore = store;
        this.apiKeyLookup = keyLookup;
        this.idSelector = selector;
    }
    
    /**
     * Check for an encryption requirement. The endpoint is chosen
     * from the from and to values by the endpoint id selector.
     * @param from the source/from value from the message
     * @param to to the destination/to value from the message
     * @return
     */
    public boolean shouldEncrypt(String from, String to) {
        return this.idSelector != null
            && this.shouldEncrypt(this.idSelector.getEndpointIdForDecode(from, to));
    }
    
    /**
     * Check for an encryption requirement. This assumes that 
     * the agentId is the endpoint.
     * @param agentId
     * @return
     */
    public boolean shouldEncrypt(String agentId) {
        if (log.isTraceEnabled()) {
            log.trace("keystore=" + this.keyStore);
            log.trace("apiKeyLookup=" + this.apiKeyLookup);
            log.trace("agentId=" + agentId);
            if(this.apiKeyLookup != null) {
                log.trace("apiKey=" + this.apiKeyLookup.getApiKey(agentId));
            }
        }
        boolean result = this.keyStore != null && this.apiKeyLookup != null;
        if (result) {
            String apiKey = this.apiKeyLookup.getApiKey(agentId);
            result = apiKey != null && this.keyStore.getSecretKey(agentId, apiKey) != null;
        }
        return result;
    }
    
    /**
     * Get the API key for an endpoint.
     * @param agentId endpoint id or identifier
     * @return configured api key
     */
    public String getApiKey(String agentId) {
        String result = null;
        if (this.apiKeyLookup != null) {
            result = this.apiKeyLookup.getApiKey(agentId);
        }
        return result;
    }
    
    /**
     * Get the secret key configured for an endpoint.
     * @param agentId endpoint id or identifier
     * @return secret key
     */
    public byte[] getSecret(String agentId) {
        byte[] result = null;
        String apiKey = this.getApiKey(agentId);
        if (apiKey != null) {
            result = this.keyStore.getSecretKey(agentId, apiKey);
        }
        return result;
    }
    
    /**
     * Derive the secret key based on apikey, from, and to tag values.
     * @param apiKeyIn
     * @param from
     * @param to
     * @return
     */
    public byte[] getSecretForDecode(String apiKeyIn, String from, String to) {
        String apiKeyId = this.idSelector.getEndpointIdForDecode(from, to);
        return this.keyStore.getSecretKey(apiKeyId, apiKeyIn);
    }
    
    /**
     * Use source and destination to determine endpoint
     * @param from
     * @param to
     * @return
     */
    public String getEndpointForDecode(String from, String to) {
        String result = null;
        if (this.idSelector != null) {
            result = this.idSelector.getEndpointIdForDecode(from, to);
        }
        return result;
    }
}
