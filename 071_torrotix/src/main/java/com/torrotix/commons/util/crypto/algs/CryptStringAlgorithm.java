package com.torrotix.commons.util.crypto.algs;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

public interface CryptStringAlgorithm {

    public boolean usesAlg(String enc);

    public String getAlgPrefix();

    public boolean isSupported();

    public String encode(String value) throws GeneralSecurityException;

    public boolean isDecodeSupported();

    public String decode(String encoded) throws GeneralSecurityException;

    public boolean validate(String plainText, String cipherText) throws GeneralSecurityException;

    public boolean shouldReencode(String cipherText) throws GeneralSecurityException;

    public SecureRandom getSecureRandom();

    public void setSecureRandom(SecureRandom secureRandom);

    /**
     * Get information about the key used to create the hashed value. The meaning returned is
     * specific to each algorithm. This information is specific to a single hashed value.
     * @param encoded The encoded value.
     * @return An identifier for a key. Null is returned if no key information is available.
     */
    public String getKeyName(String encoded);
}
