package com.torrotix.commons.util.crypto.algs.hash;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

/**
 * WARNING: Do not use for really secure applications. This algorithm uses more secure
 * techniques, but it uses full speed operations instead of the required slow operations.
 * You will have to slow these down yourself with your own multiple hashing steps.
 * 
 * WARNING: You will need to worry about key rolling because this implementation stores
 * the salt as clear text on the hashed value. It has no mechanism for managing the
 * key information.
 * 
 * This algorithm uses SHA-512 MessageDigest algorithm.
 */
public class SHA512Alg extends AbstractHashAlgorithm {
    
    private static final int SALT_LENGTH = SALT_256_bit;
    
    private static final char SALT_SEPARATOR_CHAR = '|';

    private static final String DIGEST_ALG = "SHA-512";


    @Override
    public String getAlgPrefix() {
        return "sha512";
    }

    @Override
    public boolean isSupported() {
        return true;
    }
    
    @Override
    public String encode(String value) throws GeneralSecurityException {
        return encode0(value);
    }
    
    @Override
    public boolean validate(String plainText, String cipherText) throws GeneralSecurityException {
        int bound = cipherText.indexOf(SALT_SEPARATOR_CHAR);
        
        String salt64 = cipherText.substring(0, bound);
        byte[] salt = decodeBase64(salt64);
        
        String encoded = encode0(salt, plainText);
        
        return secureEquals(encoded, cipherText);
    }

    @Override
    public boolean shouldReencode(String cipherText) throws GeneralSecurityException {
        return false;
    }

    protected String encode0(String value) throws GeneralSecurityException {
        String result;
        if (value != null) {
            byte[] salt = randomSalt(SALT_LENGTH);
            
            result = encode0(salt, value);
        }
        else {
            result = null;
        }
        return result;
    }

    protected String encode0(byte[] salt, String value) throws GeneralSecurityException {
        String result;
        if (value != null) {
            byte[] data = getUtf8Bytes(value);
            
            MessageDigest sha = MessageDigest.getInstance(DIGEST_ALG);
            sha.update(salt);
            
            sha.update(data);
            byte[] digest = sha.digest();
            
            result = encodeBase64String(salt) + SALT_SEPARATOR_CHAR + encodeBase64String(digest);
        }
        else {
            result = null;
        }
        return result;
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
