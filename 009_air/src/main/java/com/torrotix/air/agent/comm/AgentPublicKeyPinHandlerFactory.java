/*
 * Holds the pin directory, pin helper factory and host-name flag shared by every connection, and
 * turns each target host name into a new AgentPublicKeyPinHandler carrying them.
 */
package com.torrotix.air.agent.comm;

import com.torrotix.air.devilfish.agentcomm.PublicKeyPinDirectory;
import com.torrotix.air.devilfish.agentcomm.PublicKeyPinHelperFactory;

import java.util.Objects;

public class AgentPublicKeyPinHandlerFactory {
    private final PublicKeyPinDirectory pinDirectory;
    private final PublicKeyPinHelperFactory publicKeyPinHelperFactory;
    private final boolean verifyHostName;

    public AgentPublicKeyPinHandlerFactory(
            PublicKeyPinDirectory pinDirectory,
            PublicKeyPinHelperFactory publicKeyPinHelperFactory,
            boolean verifyHostName) {

        this.pinDirectory = Objects.requireNonNull(pinDirectory);
        this.publicKeyPinHelperFactory = Objects.requireNonNull(publicKeyPinHelperFactory);
        this.verifyHostName = verifyHostName;
    }

    /**
     * Builds a new handler on each call; targetHostName must be non-null or the handler
     * constructor throws.
     */
    public AgentPublicKeyPinHandler create(String targetHostName){
        return new AgentPublicKeyPinHandler(pinDirectory, publicKeyPinHelperFactory, targetHostName, verifyHostName);
    }
}
