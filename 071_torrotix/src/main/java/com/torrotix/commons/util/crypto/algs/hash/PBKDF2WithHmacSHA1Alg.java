/*
 * Hashes strings with PBKDF2 (HMAC-SHA1) through a JCA SecretKeyFactory into the text form
 * "salt|rounds|hash", with the salt and hash in Base64. encode draws a fresh salt and uses this
 * instance's rounds and bitLen. validate parses all three fields back out of a stored value,
 * recomputes the hash with that salt, round count and bit length, and compares the whole strings.
 * shouldReencode reads only the rounds field, so raising setRounds flags older values for
 * rehashing.
 */
package com.torrotix.commons.util.crypto.algs.hash;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class PBKDF2WithHmacSHA1Alg extends AbstractHashAlgorithm {
    
    private static final int SALT_LENGTH = SALT_160_bit;
    
    /**
     * Read once at class load from system properties named after this class plus ".ROUNDS" or
     * ".BIT_LEN". Without them the defaults are 40960 rounds and 160 bits.
     */
    private static final int DEFAULT_ROUNDS = Integer.getInteger(PBKDF2WithHmacSHA1Alg.class.getName() + ".ROUNDS", 1024 * 40);
    private static final int DEFAULT_BIT_LEN = Integer.getInteger(PBKDF2WithHmacSHA1Alg.class.getName() + ".BIT_LEN", 160);

    private static final char SEPARATOR_CHAR = '|';
    
    private static final String KEY_ALG = "PBKDF2WithHmacSHA1";

    /**
     * These settings affect only new encodes, because validate always takes the rounds and length
     * from the stored value.
     */
    int rounds = DEFAULT_ROUNDS;
    int bitLen = DEFAULT_BIT_LEN;
    
    public PBKDF2WithHmacSHA1Alg() {
        super();
    }

    @Override
    public String getAlgPrefix() {
        return "pbkdf2";
    }

    @Override
    public boolean isSupported() {
        // Reports support only when a factory for the key algorithm name can be obtained.
        try {
            SecretKeyFactory keyFactory = getKeyFactory();
            if (keyFactory == null) {
                return false;
            }
        }
        catch (NoSuchAlgorithmException ex) {
            // not supported
            return false;
        }
        catch (NoSuchProviderException e) {
            return false;
        }

        return true;
    }
    
    @Override
    public String encode(String value) throws GeneralSecurityException {
        return encode0(value);
    }
    
    @Override
    public boolean validate(String plainText, String cipherText) throws GeneralSecurityException {
        // For "c2FsdA==|40960|aGFzaA==" these are the indexes of the first and second '|'. With no
        // separator, saltEnd is -1 and substring(0, -1) throws StringIndexOutOfBoundsException.
        int saltEnd = cipherText.indexOf(SEPARATOR_CHAR);
        int roundEnd = cipherText.indexOf(SEPARATOR_CHAR, saltEnd + 1);
        
        String salt64 = cipherText.substring(0, saltEnd);
        byte[] salt = decodeBase64(salt64);
        
        // A non-numeric rounds field throws NumberFormatException.
        int rounds = Integer.valueOf(cipherText.substring(saltEnd + 1, roundEnd));
        
        String hash64 = cipherText.substring(roundEnd + 1);
        byte[] hash = decodeBase64(hash64);
        // The length comes from the stored hash, so a 20-byte hash gives 160 bits. Values made
        // with another bitLen still validate.
        int bitLen = hash.length * 8;

        String encoded = encode0(salt, rounds, bitLen, plainText);
        
        // The whole "salt|rounds|hash" string is compared, so the salt and rounds must also
        // reproduce exactly.
        return secureEquals(encoded, cipherText);
    }

    @Override
    public boolean shouldReencode(String cipherText) throws GeneralSecurityException {
        int saltEnd = cipherText.indexOf(SEPARATOR_CHAR);
        int roundEnd = cipherText.indexOf(SEPARATOR_CHAR, saltEnd + 1);
        int rounds = Integer.valueOf(cipherText.substring(saltEnd + 1, roundEnd));
        // A stored count of 10000 against 40960 returns true. Equal or higher counts return false.
        return rounds < this.rounds;
    }

    public void setRounds(int rounds) {
        this.rounds = rounds;
    }

    public int getRounds() {
        return rounds;
    }

    public void setBitLen(int bitLen) {
        this.bitLen = bitLen;
    }

    public int getBitLen() {
        return bitLen;
    }

    protected String encode0(String value) throws GeneralSecurityException {
        String result;
        // A null value returns null without drawing a salt.
        if (value != null) {
            byte[] salt = randomSalt(SALT_LENGTH);
            
            result = encode0(salt, rounds, bitLen, value);
        }
        else {
            result = null;
        }
        return result;
    }
    
    protected String encode0(byte[] salt, int rounds, int bitLen, String value) throws GeneralSecurityException {
        String result;
        if (value != null) {
            char[] data = value.toCharArray();
            // An empty value is replaced by a single NUL char, so "" and "\0" hash identically for
            // a given salt.
            if (data.length == 0) {
                data = new char[] { 0 };
            }
            
            SecretKeyFactory keyFactory = getKeyFactory();
            KeySpec keySpec = new PBEKeySpec(data, salt, rounds, bitLen);

            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            // The encoded key is bitLen/8 bytes long, for example 20 bytes at 160 bits.
            byte[] hash = secretKey.getEncoded();
            result = encodeBase64String(salt) + SEPARATOR_CHAR + rounds + SEPARATOR_CHAR + encodeBase64String(hash);
        }
        else {
            result = null;
        }
        return result;
    }

    
    protected SecretKeyFactory getKeyFactory() throws NoSuchAlgorithmException, NoSuchProviderException {
        SecretKeyFactory factory = SecretKeyFactory.getInstance(KEY_ALG);
        return factory;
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
