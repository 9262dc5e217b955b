/*
 * Hands out one pin handler per target host, each sharing the same pin directory, helper factory
 * and host-verification setting.
 */
package com.torrotix.air.agentrelay.comm;

import com.torrotix.air.devilfish.agentcomm.PublicKeyMultiPinDirectory;
import com.torrotix.air.devilfish.agentcomm.PublicKeyPinHelperFactory;

import java.util.Objects;

public class RelayPublicKeyPinHandlerFactory {
    
    private final PublicKeyMultiPinDirectory pinDirectory;
    private final PublicKeyPinHelperFactory publicKeyPinHelperFactory;
    private final boolean verifyHostName;

    public RelayPublicKeyPinHandlerFactory(
            PublicKeyMultiPinDirectory pinDirectory, 
            PublicKeyPinHelperFactory publicKeyPinHelperFactory, 
            boolean verifyHostName) {
        this.pinDirectory = Objects.requireNonNull(pinDirectory);
        this.publicKeyPinHelperFactory = 
                Objects.requireNonNull(publicKeyPinHelperFactory);
        this.verifyHostName = verifyHostName;
    }
    
    public RelayPublicKeyPinHandler create(String targetHostName) {
        return new RelayPublicKeyPinHandler(
                pinDirectory, 
                publicKeyPinHelperFactory, 
                targetHostName, 
                verifyHostName);
    }

}
