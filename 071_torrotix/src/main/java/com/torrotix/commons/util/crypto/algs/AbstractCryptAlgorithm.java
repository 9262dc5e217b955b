/*
 * Base class for reversible string algorithms, where validate runs the stored cipher text through
 * decode and compares the result with the plain text using SecureEquals. decode support is
 * therefore fixed to true. The prefix, encode and decode come from subclasses or the parent class.
 */
package com.torrotix.commons.util.crypto.algs;

import com.torrotix.commons.util.crypto.SecureEquals;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

public abstract class AbstractCryptAlgorithm extends AbstractCryptStringAlgorithm
implements CryptStringAlgorithm {

    /**
     * Stays null until setSecureRandom is called, because this class never creates one itself.
     */
    private SecureRandom secureRandom = null;

    public AbstractCryptAlgorithm() {
        super();
    }

    @Override
    public final boolean validate(String plainText, String cipherText) throws GeneralSecurityException {
        return SecureEquals.secureEquals(plainText, decode(cipherText));
    }

    @Override
    final public boolean isDecodeSupported() {
        return true;
    }

    @Override
    public boolean shouldReencode(String cipherText) throws GeneralSecurityException {
        return false;
    }

    @Override
    public SecureRandom getSecureRandom() {
        return secureRandom;
    }

    @Override
    public void setSecureRandom(SecureRandom secureRandom) {
        this.secureRandom = secureRandom;
    }

    @Override
    public boolean usesAlg(String enc) {
        // Matches only the prefix followed by an opening brace, so prefix "abc" matches "abc{..."
        // but not "abc..."; a null enc throws NullPointerException.
        return enc.startsWith(getAlgPrefix() + "{");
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
