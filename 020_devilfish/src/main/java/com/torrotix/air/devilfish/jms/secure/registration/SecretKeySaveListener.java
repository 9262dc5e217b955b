/*
 * Registration listener that writes the received API key and secret into a secret key store under
 * the endpoint id given at construction, so that later lookups find the key pair.
 */
package com.torrotix.air.devilfish.jms.secure.registration;

import com.torrotix.air.devilfish.jms.secure.APIKeyPair;
import com.torrotix.air.devilfish.jms.secure.SecretKeyStore;

import org.apache.log4j.Logger;

class SecretKeySaveListener implements AgentRegistrationClient.RegistrationListener {
    private static final Logger log = Logger.getLogger(
            AgentRegistrationClient.class);

    private final SecretKeyStore store;
    private final String endpointId;

    public SecretKeySaveListener(SecretKeyStore store, String endpointId) {
        store.getClass();
        endpointId.getClass();

        this.store = store;
        this.endpointId = endpointId;
    }

    @Override
    public void registered(APIKeyPair keyPair) {
        log.debug(String.format("Saving secretkey for endpoint: %s", endpointId));
        // The key pair is used without a null check, so a null result throws here, and the calling
        // task logs that as a registration error.
        store.addSecretKey(endpointId, keyPair.getAPIKey(), keyPair.getSecretKey());
    }
}
