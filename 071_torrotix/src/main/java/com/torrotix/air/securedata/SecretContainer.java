package com.torrotix.air.securedata;

/**
 * Supplies a symmetric key or password.
 */
public interface SecretContainer {

    byte[] getSecret() throws SecretUnavailableException;
}
