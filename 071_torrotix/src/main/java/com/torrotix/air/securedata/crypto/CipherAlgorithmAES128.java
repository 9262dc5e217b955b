/*
 * Describes AES-128 in CBC mode with PKCS5 padding and builds ciphers, keys and IVs for it through
 * the JCA. The constructor probes that the platform supports this transformation, so a missing
 * provider surfaces as a GeneralSecurityException when the object is built. After that,
 * createCipher wraps any failure unchecked. Callers pair createKey and createInitializationVector
 * with createCipher, passing Cipher.ENCRYPT_MODE or DECRYPT_MODE.
 */
package com.torrotix.air.securedata.crypto;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class CipherAlgorithmAES128
        implements CipherAlgorithm {

    private final String algorithm = "AES";
    private final String mode      = "CBC";
    private final String padding   = "PKCS5Padding";

    CipherAlgorithmAES128()
            throws GeneralSecurityException {
        testAlgorithms();
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public int getKeyLength() {
        // 16 bytes is 128 bits; the same value also sizes the IV.
        return 16;
    }

    @Override
    public String getName() {
        return "AES:128";
    }

    @Override
    public String getJavaName() {
        // Yields "AES/CBC/PKCS5Padding", the JCA transformation string.
        return algorithm + '/' + mode + '/' + padding;
    }

    @Override
    public Cipher createCipher(SecretKey key, byte[] initializationVector, int mode) {
        try {
            final Cipher c = Cipher.getInstance(getJavaName());
            c.init(mode, key, new IvParameterSpec(initializationVector));
            return c;
        }
        catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public byte[] createInitializationVector(SecureRandom random) {
        // CBC needs an IV of one AES block, 16 bytes, which equals the key length here; a fresh
        // random IV is drawn on each call.
        byte[] ivec = new byte[getKeyLength()];
        random.nextBytes(ivec);
        return ivec;
    }

    @Override
    public SecretKey createKey(byte[] keyBytes) {
        return new SecretKeySpec(keyBytes, "AES");
    }

    private void testAlgorithms()
            throws GeneralSecurityException {
        // Builds a throwaway key and IV of the right sizes only to check that init succeeds; the
        // cipher is then discarded.
        final SecretKey key = createKey(new byte[getKeyLength()]);
        final Cipher c = Cipher.getInstance(getJavaName());
        c.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[getKeyLength()]));
    }
}
