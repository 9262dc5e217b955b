/*
 * Built through Builder, which checks for a secret holder and looks up the suite by name.
 * encodeBody and decodeBody change an Envelope in place, and both rely on derive and mac giving
 * the same bytes on each side: keys are derived anew from the secret on every call, and the MAC
 * input is the sorted header without its MAC property, followed by the body.
 */
package com.torrotix.air.securedata;

import com.torrotix.air.securedata.crypto.CipherAlgorithm;
import com.torrotix.air.securedata.crypto.CryptoEngine;
import com.torrotix.air.securedata.crypto.CryptoSuite;
import com.torrotix.air.securedata.crypto.DefaultCryptoEngine;
import com.torrotix.air.securedata.crypto.MACAlgorithm;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;

/**
 * Encrypts and decrypts envelope bodies with a shared secret. The cipher and MAC keys are derived
 * from the secret (HMAC expansion, as in HKDF); the body is encrypted with a random IV, and the
 * MAC covers every header property and the encrypted body. The header holds the suite name, the
 * IV and the MAC.
 */
public class EnvelopeCodec {

    public static final String DEFAULT_CRYPTO_SUITE = "AES:128-HMAC:SHA256";

    static final String IV = "iv";
    static final String MAC = "mac";

    private final SecretContainer secret;
    private final CryptoSuite suite;
    private final CryptoEngine engine;
    private final Base64Codec base64 = new Base64Codec();

    private EnvelopeCodec(SecretContainer secret, CryptoSuite suite, CryptoEngine engine) {
        this.secret = secret;
        this.suite = suite;
        this.engine = engine;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void encodeBody(Envelope envelope) throws GeneralSecurityException {
        CipherAlgorithm cipherAlg = suite.getCipherAlgorithm();
        // A new IV is drawn from the engine's random source on each encode, so encoding the same
        // body twice gives different bytes.
        byte[] iv = cipherAlg.createInitializationVector(engine.getRandom());
        Cipher cipher = cipherAlg.createCipher(cipherKey(), iv, Cipher.ENCRYPT_MODE);
        Envelope.Header header = envelope.getHeader();
        header.setProperty(Envelope.Header.CRYPTO_SUITE, suite.getName());
        header.setProperty(IV, base64.encodeToString(iv));
        // Cleared before the MAC is computed, so the suite and IV set just above are covered and a
        // stale MAC from an earlier encode is not.
        header.setProperty(MAC, null);
        envelope.setBody(cipher.doFinal(envelope.getBody()));
        header.setProperty(MAC, base64.encodeToString(mac(envelope)));
    }

    /**
     * @throws BadEnvelopeException the envelope was not encoded with this codec's suite
     * @throws GeneralSecurityException the MAC does not match (wrong secret or altered data)
     */
    public void decodeBody(Envelope envelope) throws GeneralSecurityException {
        Envelope.Header header = envelope.getHeader();
        // The suite name is checked first, so an envelope made with another suite fails as
        // malformed rather than as a MAC mismatch.
        if (!suite.getName().equals(header.getCryptoSuite())) {
            throw new BadEnvelopeException("unexpected crypto suite: " + header.getCryptoSuite());
        }
        String iv = header.getProperty(IV);
        String mac = header.getProperty(MAC);
        if (iv == null || mac == null) {
            throw new BadEnvelopeException("envelope has no iv or mac");
        }
        byte[] expectedMac;
        byte[] ivBytes;
        try {
            expectedMac = base64.decodeFromString(mac);
            ivBytes = base64.decodeFromString(iv);
        }
        catch (BadBase64DataException e) {
            throw new BadEnvelopeException("bad iv or mac", e);
        }
        // The MAC property is removed to rebuild the exact input encodeBody hashed, then put back
        // so the header is left as it came in.
        header.setProperty(MAC, null);
        byte[] actualMac = mac(envelope);
        header.setProperty(MAC, mac);
        // The MAC is checked before decrypting, so altered data is rejected without being
        // deciphered; arrays of differing length also fail.
        if (!MessageDigest.isEqual(expectedMac, actualMac)) {
            throw new GeneralSecurityException("envelope MAC mismatch");
        }
        Cipher cipher = suite.getCipherAlgorithm().createCipher(cipherKey(), ivBytes, Cipher.DECRYPT_MODE);
        envelope.setBody(cipher.doFinal(envelope.getBody()));
    }

    private SecretKey cipherKey() throws GeneralSecurityException {
        CipherAlgorithm alg = suite.getCipherAlgorithm();
        return alg.createKey(derive("cipher", alg.getKeyLength()));
    }

    private byte[] mac(Envelope envelope) throws GeneralSecurityException {
        MACAlgorithm alg = suite.getMACAlgorithm();
        Mac mac = alg.createMac();
        mac.init(alg.createKey(derive("mac", alg.getKeyLength())));
        for (Map.Entry<String, String> e : envelope.getHeader().properties.entrySet()) {
            // Each key, value and the body go in behind a four-byte length, so ("ab","c") and
            // ("a","bc") give different MAC input.
            update(mac, e.getKey().getBytes(StandardCharsets.UTF_8));
            update(mac, e.getValue().getBytes(StandardCharsets.UTF_8));
        }
        update(mac, envelope.getBody());
        return mac.doFinal();
    }

    private void update(Mac mac, byte[] data) {
        mac.update(ByteBuffer.allocate(4).putInt(data.length).array());
        mac.update(data);
    }

    /**
     * Each block is the HMAC, keyed with the secret, of the previous block, the info text and a
     * one-byte counter starting at 1; blocks are joined and cut to length.
     */
    private byte[] derive(String label, int length) throws GeneralSecurityException {
        byte[] key = secret.getSecret();
        // A null or empty secret stops both encode and decode here, before any key is made.
        if (key == null || key.length == 0) {
            throw new SecretUnavailableException("no secret");
        }
        MACAlgorithm alg = suite.getMACAlgorithm();
        Mac mac = alg.createMac();
        mac.init(alg.createKey(key));
        // The label and suite name in the info text give the cipher and MAC keys different bytes
        // from one secret.
        byte[] info = (suite.getName() + '/' + label).getBytes(StandardCharsets.UTF_8);
        byte[] result = new byte[length];
        byte[] block = new byte[0];
        // With 32-byte HMAC blocks and length 16, one pass copies 16 bytes; with length 40, a
        // second block is made and 8 of its bytes fill offsets 32 to 39.
        for (int offset = 0, i = 1; offset < length; offset += block.length, i++) {
            mac.update(block);
            mac.update(info);
            mac.update((byte) i);
            block = mac.doFinal();
            System.arraycopy(block, 0, result, offset, Math.min(block.length, length - offset));
        }
        return result;
    }

    public static class Builder {

        private SecretContainer secret;
        private String cryptoSuite = DEFAULT_CRYPTO_SUITE;

        public Builder setSecret(SecretContainer secret) {
            this.secret = secret;
            return this;
        }

        public Builder setCryptoSuite(String cryptoSuite) {
            this.cryptoSuite = cryptoSuite;
            return this;
        }

        public EnvelopeCodec build() throws GeneralSecurityException {
            // Throws NullPointerException when setSecret was never called; without setCryptoSuite
            // the default suite is used.
            secret.getClass();
            CryptoEngine engine = DefaultCryptoEngine.get();
            CryptoSuite suite = engine.getCryptoSuite(cryptoSuite);
            // A name the engine does not know comes back as null and is reported as
            // NoSuchAlgorithmException.
            if (suite == null) {
                throw new NoSuchAlgorithmException("unknown crypto suite: " + cryptoSuite);
            }
            return new EnvelopeCodec(secret, suite, engine);
        }
    }
}
