/*
 * A symmetric cipher as EnvelopeCodec uses it: a key built from derived bytes, a fresh IV per
 * encryption from the given random source, and a Cipher set up for one mode.
 */
package com.torrotix.air.securedata.crypto;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

public interface CipherAlgorithm {

    /** Key length in bytes. */
    int getKeyLength();

    String getName();

    String getJavaName();

    /**
     * @param mode Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
     */
    Cipher createCipher(SecretKey key, byte[] initializationVector, int mode);

    byte[] createInitializationVector(SecureRandom random);

    SecretKey createKey(byte[] keyBytes);
}
