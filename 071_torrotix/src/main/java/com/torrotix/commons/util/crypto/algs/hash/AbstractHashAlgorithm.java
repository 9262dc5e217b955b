/*
 * Base of the one-way algorithms. isDecodeSupported is fixed to false and decode throws, so
 * subclasses implement only encoding and checking. Values are recognised by their prefix followed
 * by '{'. Salts come from the SecureRandom set on the instance, or from the shared one when none
 * is set.
 */
package com.torrotix.commons.util.crypto.algs.hash;

import com.torrotix.commons.util.crypto.SecureRandomHelper;
import com.torrotix.commons.util.crypto.algs.AbstractCryptStringAlgorithm;
import com.torrotix.commons.util.crypto.algs.CryptStringAlgorithm;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

/**
 * Base of the one-way algorithms: values can be checked with validate but never decoded.
 */
public abstract class AbstractHashAlgorithm extends AbstractCryptStringAlgorithm
implements CryptStringAlgorithm {

    /** Salt lengths in bytes. */
    protected static final int SALT_160_bit = 20;
    /**
     * 32 bytes is 256 bits, and SALT_160_bit's 20 bytes are 160 bits.
     */
    protected static final int SALT_256_bit = 32;

    /**
     * Null until setSecureRandom is called. AlgRegistry calls it when the algorithm is registered.
     */
    private SecureRandom secureRandom = null;

    public AbstractHashAlgorithm() {
        super();
    }

    /**
     * Final, so no subclass can claim to decode.
     */
    @Override
    public final boolean isDecodeSupported() {
        return false;
    }

    @Override
    public String decode(String encoded) throws GeneralSecurityException {
        // Throws an unchecked exception, so a caller that catches only GeneralSecurityException
        // does not catch it.
        throw new UnsupportedOperationException("Hash algorithm " + getAlgPrefix() + " cannot decode");
    }

    @Override
    public boolean usesAlg(String enc) {
        // For prefix p, "p{...}" matches, but plain p or p with another character after it does
        // not.
        return enc.startsWith(getAlgPrefix() + "{");
    }

    @Override
    public SecureRandom getSecureRandom() {
        return secureRandom;
    }

    @Override
    public void setSecureRandom(SecureRandom secureRandom) {
        this.secureRandom = secureRandom;
    }

    protected byte[] randomSalt(int length) {
        SecureRandom sr = getSecureRandom();
        byte[] salt = new byte[length];
        (sr != null ? sr : SecureRandomHelper.getSecureRandom()).nextBytes(salt);
        return salt;
    }
}
