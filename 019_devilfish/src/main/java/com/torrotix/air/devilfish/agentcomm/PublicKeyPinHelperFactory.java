package com.torrotix.air.devilfish.agentcomm;

/**
 * Creates {@link PublicKeyPinHelper} instances sharing the same publicKeyPinCheckEnabled setting.
 */
public class PublicKeyPinHelperFactory {
    private final boolean publicKeyPinCheckEnabled;
    
    public PublicKeyPinHelperFactory(boolean publicKeyPinCheckEnabled) {
        this.publicKeyPinCheckEnabled = publicKeyPinCheckEnabled;
    }
    
    /**
     * Each call wraps the given pin in a new helper; a null pin throws NullPointerException.
     */
    public PublicKeyPinHelper create(PublicKeyPin pin) {
        return new PublicKeyPinHelper(pin, publicKeyPinCheckEnabled);
    }

    /**
     * The check helper for the pin the directory keeps for host.
     */
    public PublicKeyPinCheckHelper createCheckHelper(PublicKeyPinDirectory pinDirectory, String host) {
        return create(pinDirectory.getPinForHost(host));
    }
}
