package com.torrotix.commons.util.crypto.algs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.apache.commons.codec.binary.Base64;

/**
 * The PBE algorithm.
 * This algorithm uses PBEWithMD5AndDES for encryption.
 */
public class PBEAlg implements CryptStringAlgorithm {
    /**
     * The Iteration Count constant.
     */
    private static final int ITERATION_COUNT = 1000;
    
    /**
     * The salt length.
     */
    private static final int PBE_SALT_LENGTH = 8;
    
    /**
     * The password length.
     */
    private static final int PBE_PWD_LENGTH = 8;
    
    /**
     * The PBE algorithm.
     */
    private static final String PBE_ALG = "PBEWithMD5AndDES";
    
    private SecureRandom secureRandom = null;

    /**
     * @see com.torrotix.commons.util.crypto.algs.CryptStringAlgorithm#getAlgPrefix()
     * @return The algorithm prefix.
     */
    @Override
    public String getAlgPrefix() {
        return "pbe";
    }

    /**
     * @see com.torrotix.commons.util.crypto.algs.CryptStringAlgorithm#isSupported()
     * @return Whether is supported.
     */
    @Override
    public boolean isSupported() {
        return true;
    }

    /**
     * @see com.torrotix.commons.util.crypto.algs.CryptStringAlgorithm#encode(java.lang.String)
     * @param value A value to encrypt.
     * @return The encoded value.
     * @throws GeneralSecurityException If there is a problem encoding the value.
     */
    @Override
    public String encode(String value) throws GeneralSecurityException {
        return encryptPBE(value);
    }

    /**
     * @see com.torrotix.commons.util.crypto.algs.CryptStringAlgorithm#isDecodeSupported()
     * @return Whether supports decoding.
     */
    @Override
    public boolean isDecodeSupported() {
        return true;
    }

    /**
     * @see com.torrotix.commons.util.crypto.algs.CryptStringAlgorithm#decode(java.lang.String)
     * @param encoded The encoded value.
     * @return The decoded value.
     * @throws GeneralSecurityException If there is a problem decoding the value.
     */
    @Override
    public String decode(String encoded) throws GeneralSecurityException {
        return decryptPBE(encoded);
    }

    /**
     * @see com.torrotix.commons.util.crypto.algs.CryptStringAlgorithm#validate(java.lang.String, java.lang.String)
     * @param plainText The plain text value.
     * @param cipherText The cipher text value to validate against.
     * @return Whether the values match.
     * @throws GeneralSecurityException If there is a problem validating.
     */
    @Override
    public boolean validate(String plainText, String cipherText) throws GeneralSecurityException {
        return Objects.equals(plainText, decode(cipherText));
    }

    /**
     * @see com.torrotix.commons.util.crypto.algs.CryptStringAlgorithm#getSecureRandom()
     * @return The secure random.
     */
    @Override
    public SecureRandom getSecureRandom() {
        return this.secureRandom;
    }

    /**
     * @see com.torrotix.commons.util.crypto.algs.CryptStringAlgorithm#setSecureRandom(java.security.SecureRandom)
     * @param secureRandom The secure random to set.
     */
    @Override
    public void setSecureRandom(SecureRandom secureRandom) {
        this.secureRandom = secureRandom;
    }

    /**
     * @see com.torrotix.commons.util.crypto.algs.CryptStringAlgorithm#shouldReencode(java.lang.String)
     * @param cipherText The cipher text. 
     * @return Whether should re-encode.
     * @throws GeneralSecurityException If there is a problem decoding the value.
     */
    @Override
    public boolean shouldReencode(String cipherText) throws GeneralSecurityException {
        return false;
    }

    /**
     * Encrypt using PBE.
     * @param value The plain text to encrypt.
     * @return The base 64 encoded value.
     * @throws GeneralSecurityException If there is a problem generating the value.
     */
    protected String encryptPBE(String value) throws GeneralSecurityException {
        String result;
        if (value != null) {
            byte[] data = getUtf8Bytes(value);
            
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            SecureRandom sr = getSecureRandom();
            
            byte[] salt = new byte[PBE_SALT_LENGTH];
            sr.nextBytes(salt);
            byte[] passByte = new byte[PBE_PWD_LENGTH];
            sr.nextBytes(passByte);
            for (int i = 0; i < passByte.length; i++) {
                passByte[i] = (byte) (((passByte[i] % 26) + 97));
            }
            char[] password = getAsciiChars(passByte);
            
            PBEKeySpec keyspec = new PBEKeySpec(password, salt, ITERATION_COUNT);
            SecretKey key = SecretKeyFactory.getInstance(PBE_ALG).
                generateSecret(keyspec);
            Cipher cipher = Cipher.getInstance(PBE_ALG);
            PBEParameterSpec paramspec = new PBEParameterSpec(salt, ITERATION_COUNT);
            cipher.init(Cipher.ENCRYPT_MODE, key, paramspec);
            // salt and password bytes are interleaved in front of the cipher text
            for (int i = 0; i < salt.length; i++) {
                baos.write(salt[i]);
                baos.write(passByte[i]);
            }
            baos.write(passByte, salt.length, passByte.length - salt.length);
            byte[] finalBytes = cipher.doFinal(data);
            try {
                baos.write(finalBytes);
            }
            catch (IOException impossible) {
                throw new AssertionError(impossible);
            }
            keyspec.clearPassword();
            result = Base64.encodeBase64String(baos.toByteArray());
            try {
                baos.close();
            }
            catch (IOException e) {
                // Don't care
            }
        }
        else {
            result = null;
        }
        return result;
    }
    
    /**
     * Decrypt using PBE.
     * @param cryptValue The value to decrypt.
     * @return The decrypted value.
     * @throws GeneralSecurityException If there is a problem decoding.
     */
    protected String decryptPBE(String cryptValue) throws GeneralSecurityException {
        String result;
        if (cryptValue != null) {
            String strippedCrypt = cryptValue;
            byte[] data;
            try {
                data = Base64.decodeBase64(strippedCrypt.getBytes("US-ASCII"));
            }
            catch (UnsupportedEncodingException impossible) {
                throw new AssertionError(impossible);
            }
            
            if (data.length < 16) {
                throw new IllegalArgumentException("Invalid Encrypted String");
            }
            
            byte[] passByte = new byte[PBE_PWD_LENGTH];
            byte[] salt = new byte[PBE_SALT_LENGTH];
            System.arraycopy(data, 16, passByte, PBE_PWD_LENGTH, 0);
            for (int i = 0; i < PBE_PWD_LENGTH; i++) {
                salt[i] = data[i * 2];
                passByte[i] = data[(i * 2) + 1];
            }
            
            char[] password;
            try {
                password = new String(passByte, "UTF-8").toCharArray();
            }
            catch (UnsupportedEncodingException impossible) {
                throw new AssertionError(impossible);
            }
            
            PBEKeySpec keyspec = new PBEKeySpec(password, salt, ITERATION_COUNT);
            SecretKey key = SecretKeyFactory.getInstance(PBE_ALG).generateSecret(keyspec);
            PBEParameterSpec paramspec = new PBEParameterSpec(salt, ITERATION_COUNT);
            Cipher cipher = Cipher.getInstance(PBE_ALG);
            cipher.init(Cipher.DECRYPT_MODE, key, paramspec);
            byte[] output = cipher.doFinal(data, 16, data.length - PBE_SALT_LENGTH - PBE_PWD_LENGTH);
            keyspec.clearPassword();
            try {
                result = new String(output, "UTF-8");
            }
            catch (UnsupportedEncodingException impossible) {
                throw new AssertionError(impossible);
            }
        }
        else {
            result = cryptValue;
        }
        return result;
    }
    
    /**
     * Utility method to get UTF-8 bytes without a checked exception.
     * @param value The string value to get bytes for.
     * @return The byte array utf-8 encoded value of the string.
     */
    private byte[] getUtf8Bytes(String value) {
        try {
            return value.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            // Should never happen.
            throw new IllegalStateException("UTF-8 is unsupported, but this is required in JVM spec", e);
        }
    }

    /**
     * Get char array from String bytes.
     * @param value A value to convert to a String and then a char[]
     * @return A char array.
     */
    private char[] getAsciiChars(byte[] value) {
        try {
            char[] chars = new String(value, "US-ASCII").toCharArray();
            return chars;
        }
        catch (UnsupportedEncodingException e) {
            // Should never happen.
            throw new IllegalStateException("US-ASCII is unsupported, but this is required in JVM spec", e);
        }
    }

    @Override
    public boolean usesAlg(String encrypted) {
        return encrypted.startsWith(getAlgPrefix() + "{");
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
