package com.torrotix.commons.util.crypto.algs;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Symmetric encryption with the keys of the encryption keystore. The body of a value is
 * "alias:iv:ciphertext" (Base64 parts; the iv is empty for modes without one), so values made with
 * an older key can still be decoded after the primary key changes.
 */
public class Crypt1Alg extends AbstractCryptAlgorithm {

    private static final char SEPARATOR = ':';

    private final String alias;
    private final String transformation;
    private final Map<String, SecretKey> keys;

    /**
     * @param alias the alias of the key new values are encoded with
     * @param transformation the cipher used with that key, e.g. "AES/CBC/PKCS5Padding"
     * @param keys every known key by alias
     */
    public Crypt1Alg(String alias, String transformation, Map<String, SecretKey> keys) {
        super();
        this.alias = alias;
        this.transformation = transformation;
        this.keys = keys;
    }

    @Override
    public String getAlgPrefix() {
        return "crypt1";
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public String encode(String value) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.ENCRYPT_MODE, findKey(alias), getSecureRandom());
        byte[] iv = cipher.getIV();
        byte[] data = cipher.doFinal(getUtf8Bytes(value));
        return alias + SEPARATOR + (iv == null ? "" : encodeBase64String(iv)) + SEPARATOR + encodeBase64String(data);
    }

    @Override
    public String decode(String encoded) throws GeneralSecurityException {
        int dataStart = encoded.lastIndexOf(SEPARATOR);
        int ivStart = dataStart < 1 ? -1 : encoded.lastIndexOf(SEPARATOR, dataStart - 1);
        if (ivStart < 0) {
            throw new GeneralSecurityException("Not a " + getAlgPrefix() + " value");
        }
        SecretKey key = findKey(encoded.substring(0, ivStart));
        String iv = encoded.substring(ivStart + 1, dataStart);
        Cipher cipher = Cipher.getInstance(transformationFor(key));
        if (iv.isEmpty()) {
            cipher.init(Cipher.DECRYPT_MODE, key);
        }
        else {
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(decodeBase64(iv)));
        }
        return new String(cipher.doFinal(decodeBase64(encoded.substring(dataStart + 1))), StandardCharsets.UTF_8);
    }

    /**
     * Values made with another key than the primary one should be encoded again.
     */
    @Override
    public boolean shouldReencode(String cipherText) throws GeneralSecurityException {
        return !alias.equalsIgnoreCase(getKeyName(cipherText));
    }

    @Override
    public String getKeyName(String encoded) {
        int dataStart = encoded.lastIndexOf(SEPARATOR);
        int ivStart = dataStart < 1 ? -1 : encoded.lastIndexOf(SEPARATOR, dataStart - 1);
        return ivStart < 0 ? null : encoded.substring(0, ivStart);
    }

    /**
     * Keystores may report aliases in another case than the properties name them.
     */
    private SecretKey findKey(String keyAlias) throws InvalidKeyException {
        SecretKey key = keys.get(keyAlias);
        if (key == null) {
            for (Map.Entry<String, SecretKey> e : keys.entrySet()) {
                if (e.getKey().equalsIgnoreCase(keyAlias)) {
                    return e.getValue();
                }
            }
            throw new InvalidKeyException("No encryption key with alias " + keyAlias);
        }
        return key;
    }

    /**
     * The primary key's transformation for keys of its algorithm; CBC with padding for others.
     */
    private String transformationFor(SecretKey key) {
        String alg = key.getAlgorithm();
        if (transformation.equalsIgnoreCase(alg) || transformation.regionMatches(true, 0, alg + "/", 0, alg.length() + 1)) {
            return transformation;
        }
        return alg + "/CBC/PKCS5Padding";
    }
}
