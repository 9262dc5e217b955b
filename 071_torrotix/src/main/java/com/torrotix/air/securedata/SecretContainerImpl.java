/*
 * Holds the byte array given at construction and hands back that same reference from getSecret,
 * with no destroy step.
 */
package com.torrotix.air.securedata;

public class SecretContainerImpl
        implements SecretContainer {

    private final byte[] secret;

    public SecretContainerImpl(byte[] secret) {
        this.secret = secret;
    }

    @Override
    public byte[] getSecret() throws SecretUnavailableException {
        return secret;
    }
}
