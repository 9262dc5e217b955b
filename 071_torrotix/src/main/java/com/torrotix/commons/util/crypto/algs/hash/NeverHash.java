package com.torrotix.commons.util.crypto.algs.hash;

import java.security.GeneralSecurityException;

/**
 * Hash algorithm that never validates any value.
 */
public class NeverHash extends AbstractHashAlgorithm {

    /**
     * Ctr.
     */
    public NeverHash() {
        super();
    }

    @Override
    public String getAlgPrefix() {
        return "never";
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public String encode(String value) throws GeneralSecurityException {
        return "";
    }

    @Override
    public boolean validate(String plainText, String cipherText) throws GeneralSecurityException {
        return false;
    }

    @Override
    public boolean shouldReencode(String cipherText) throws GeneralSecurityException {
        return false;
    }

    /**
     * Get information about the key used to create the hashed value. This implementation 
     * always returns null, meaning no key name is defined.
     */
    @Override
    public String getKeyName(String encoded) {
        return null;
    }
}
