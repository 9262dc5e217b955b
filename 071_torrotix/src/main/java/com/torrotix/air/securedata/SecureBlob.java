package com.torrotix.air.securedata;

import java.security.GeneralSecurityException;

/**
 * Holds only the encoded envelope bytes. Plaintext exists only in the array that get() returns,
 * and get() decodes it again on each call.
 */
public class SecureBlob {
    private byte[] data;
    private EnvelopeCodec codec;

    /**
     * Create a secure blob from unencrypted data.
     *
     * @param secret             Object that supplies the encryption secret.
     * @param unencryptedData    The unencrypted data to store.
     * @throws java.security.GeneralSecurityException Any of a number of security-related exceptions:
     *     a requested algorithm isn't supported, a key is invalid, the system doesn't
     *     provide sufficient security resources (missing entropy), or it was determined
     *     that the ciphertext was corrupted by the ciphertext having an invalid
     *     message authentication code (MAC).
     * @throws com.torrotix.air.securedata.BadEnvelopeException Raised if the codecs could not manipulate the data envelope.
     */
    public static SecureBlob fromUnencryptedBytes(SecretContainer secret, byte[] unencryptedData)
            throws GeneralSecurityException, BadEnvelopeException {
        // getClass() throws NullPointerException on a null argument before any crypto work starts.
        secret.getClass();
        unencryptedData.getClass();
        // Only the secret is set here. fromEncryptedBytes also sets the suite named in the
        // envelope header.
        EnvelopeCodec codec = EnvelopeCodec.builder().setSecret(secret).build();
        Envelope envelope = new Envelope(unencryptedData);

        return new SecureBlob(codec, envelope, false);
    }

    /**
     * Create a secure blob from encrypted data, such as one received from a remote end point.
     *
     * @param secret             Object that supplies the encryption secret.
     * @param encryptedData      The data to retrieve from secure storage.
     * @throws java.security.GeneralSecurityException Any of a number of security-related exceptions:
     *     a requested algorithm isn't supported, a key is invalid, the system doesn't
     *     provide sufficient security resources (missing entropy), or it was determined
     *     that the ciphertext was corrupted by the ciphertext having an invalid
     *     message authentication code (MAC).
     * @throws com.torrotix.air.securedata.BadEnvelopeException Raised if the codecs could not manipulate the data envelope.
     */
    public static SecureBlob fromEncryptedBytes(SecretContainer secret, byte[] encryptedData)
            throws GeneralSecurityException, BadEnvelopeException {
        secret.getClass();
        encryptedData.getClass();
        // The suite has to come from the header so that a blob can be decoded with the algorithms
        // it was written with.
        Envelope envelope = Envelope.fromBytes(encryptedData);
        String cryptoSuite = envelope.getHeader().getCryptoSuite();
        // A header with no suite is rejected before a codec is built.
        if (cryptoSuite == null)
            throw new BadEnvelopeException("no crypto suite");
        EnvelopeCodec codec = EnvelopeCodec.builder()
                .setCryptoSuite(cryptoSuite)
                .setSecret(secret)
                .build();

        // Already encrypted, so it is only serialised again by toBytes(), not encoded.
        return new SecureBlob(codec, envelope, true);
    }

    /**
     * Create a secure blob from either unencrypted or encrypted data.
     *
     * @param codec              The codec used to encode and decode data.
     * @param envelope           The envelope container
     * @param envelopeIsEncoded  True if the envelope is already encoded. If false, the data it contains will be encoded.
     * @throws java.security.GeneralSecurityException Any of a number of security-related exceptions:
     *     a requested algorithm isn't supported, a key is invalid, the system doesn't
     *     provide sufficient security resources (missing entropy), or it was determined
     *     that the ciphertext was corrupted by the ciphertext having an invalid
     *     message authentication code (MAC).
     * @throws com.torrotix.air.securedata.BadEnvelopeException Raised if the codecs could not manipulate the data envelope.
     */
    SecureBlob(EnvelopeCodec codec, Envelope envelope, boolean envelopeIsEncoded)
            throws GeneralSecurityException {
        // Assign the codec first, because encrypt() below uses it.
        this.codec = codec;

        if (envelopeIsEncoded) {
            this.data = envelope.toBytes();
        } else {
            this.data = encrypt(envelope);
        }
    }

    /**
     * Get the stored data for persistence or transmission.
     *
     * @return The returned data is encrypted, but otherwise opaque.
     */
    public synchronized byte[] getEncryptedBytes() {
        // This is the internal array, not a copy, so changes to it alter the stored data.
        return this.data;
    }

    /**
     * Tries to get the unencrypted data.
     *
     * @throws com.torrotix.air.securedata.BadEnvelopeException Raised if the data contains a bad envelope.
     * @throws java.security.GeneralSecurityException Raised if a cryptography error occurs.
     */
    public synchronized byte[] get() throws BadEnvelopeException, GeneralSecurityException {
        // Parse a new Envelope from the stored bytes so that decoding never touches this.data.
        Envelope envelope = Envelope.fromBytes(this.data);
        codec.decodeBody(envelope);
        byte[] decryptedData = envelope.getBody();
        return decryptedData;
    }

    /**
     * Store the unencrypted data.
     *
     * @param unencryptedData    The unencrypted data to store.
     * @throws java.security.GeneralSecurityException A cryptography error occurred.
     * @throws com.torrotix.air.securedata.BadEnvelopeException Raised if the codecs could not manipulate the envelope.
     */
    public synchronized void set(byte[] unencryptedData) throws GeneralSecurityException, BadEnvelopeException {
        unencryptedData.getClass();
        // Encodes with the codec fixed at construction, so a blob read from encrypted bytes keeps
        // the suite from its header.
        this.data = encrypt(unencryptedData);
    }

    private byte[] encrypt(byte[] originalData) throws BadEnvelopeException , GeneralSecurityException {
        Envelope envelope = new Envelope(originalData);
        return encrypt(envelope);
    }

    private byte[] encrypt(Envelope envelope) throws BadEnvelopeException, GeneralSecurityException {
        // The return value is ignored, so encodeBody works on the envelope itself. Its serialised
        // form afterwards is the stored data.
        codec.encodeBody(envelope);
        return envelope.toBytes();
    }
}
