/*
 * Before upgrading, loads a JCEKS keystore, checks that the configured alias holds a secret key,
 * collects every secret key in the store by alias, and registers a Crypt1Alg built from them as
 * CryptStringUtil's default algorithm. The keystore password is stored encrypted in the properties
 * and is decrypted with whatever default CryptStringUtil has at that moment, so this must run
 * before anything that relies on the new default. The keystore path comes from the argument, then
 * encryption.keystore.file, then encryption.keystore.
 */
package com.torrotix.air.upgrade;

import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.util.crypto.algs.Crypt1Alg;
import com.torrotix.commons.util.crypto.algs.CryptStringAlgorithm;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.SecretKey;

import org.apache.log4j.Logger;

public abstract class EncryptionOnlineUpgrader extends AbstractOnlineUpgrader implements OnlineUpgrader {
    /**
     * The logger.
     */
    private static final Logger log = Logger.getLogger(EncryptionOnlineUpgrader.class);

    public EncryptionOnlineUpgrader(UpgraderLockingSupport locker, String threadName, boolean logRecords) {
        super(locker, threadName, logRecords);        
    }

    protected static void initializeEncryptionKey(Properties props, String keyStoreLoc) throws GeneralSecurityException, IOException {
        String keyAlias = props.getProperty("encryption.keystore.alias");

        String encKeyPass = props.getProperty("encryption.keystore.password");
        if (encKeyPass == null) {
            // If neither password property is set, encKeyPass stays null and decryption or the key
            // lookup below fails.
            log .warn("Property encryption.keystore.password not set. Using value from property server.keystore.password");
            encKeyPass = props.getProperty("server.keystore.password");
        }

        String keyStorePath = keyStoreLoc;
        if (keyStorePath == null) {
            keyStorePath = (String) props.get("encryption.keystore.file");
        }
        if (keyStorePath == null) {
            keyStorePath = (String) props.get("encryption.keystore");
        }

        // The keystore is opened twice: first to confirm the alias holds a secret key, then to
        // gather every secret key.
        assertSecretKeyExists(keyStorePath, keyAlias, CryptStringUtil.decrypt(encKeyPass));
        Map<String, SecretKey> keys = retrieveAliasToSecretKeyMap(keyStorePath, CryptStringUtil.decrypt(encKeyPass));

        String encryptAlg = keys.get(keyAlias).getAlgorithm();
        // A key whose algorithm is "AES" gets AES in CBC mode; any other algorithm name, DESede
        // included, gets DESede in CBC mode.
        if (encryptAlg.equals("AES")) {
            encryptAlg = "AES/CBC/PKCS5Padding";
        }
        else {
            encryptAlg = "DESede/CBC/PKCS5Padding";
        }

        // The algorithm receives the whole alias map with keyAlias as its selected key, so other
        // keys in the store are also available to it.
        CryptStringAlgorithm aesAlg = new Crypt1Alg(keyAlias, encryptAlg, keys);
        CryptStringUtil.registerCryptStringAlgorithm(aesAlg);
        // From here on CryptStringUtil encrypts and decrypts with this algorithm by default.
        CryptStringUtil.getDefaultInstance().setDefaultCryptAlg(aesAlg);
    }

    private static Map<String, SecretKey> retrieveAliasToSecretKeyMap(String keyStorePath, String keyStorePassword)
    throws GeneralSecurityException, IOException {
        Map<String, SecretKey> keys = new HashMap<String, SecretKey>();
        KeyStore keyStore = loadKeyStore(keyStorePath, keyStorePassword);

        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            // Every entry is read with the store password; entries that are not secret keys, such
            // as certificates or private keys, are skipped.
            Key key = keyStore.getKey(alias, keyStorePassword.toCharArray());
            if (key instanceof SecretKey) {
                keys.put(alias, (SecretKey) key);
            }
        }

        return keys;
    }

    private static KeyStore loadKeyStore(String keyStoreFilePath, String keyStorePassword)
            throws GeneralSecurityException, IOException {
        // Only JCEKS stores are read, because the type is fixed.
        final String type = "JCEKS";
        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance(type);
        }
        catch (KeyStoreException e) {
            // A missing store type is rethrown unchecked rather than as a
            // GeneralSecurityException.
            throw new RuntimeException("Key store type \"" + type + "\" is not available", e);
        }

        File file = new File(keyStoreFilePath);
        // A missing file throws FileNotFoundException, and a null path throws
        // NullPointerException.
        InputStream in = new FileInputStream(file);
        try {
            keyStore.load(in, keyStorePassword.toCharArray());
        }
        finally {
            // Closes the stream even when load fails, for example on a wrong password.
            in.close();
        }
        return keyStore;
    }

    private static void assertSecretKeyExists(String keyStorePath, String alias, String keyStorePassword)
            throws GeneralSecurityException, IOException {
        KeyStore keyStore = loadKeyStore(keyStorePath, keyStorePassword);

        // retrieve the key
        Key key = keyStore.getKey(alias, keyStorePassword.toCharArray());

        // getKey returns null when the alias is absent.
        if (key == null) {
            throw new GeneralSecurityException("Could not retrieve encryption key from keystore. Shutting down.");
        }

        if (!(key instanceof SecretKey)) {
            StringBuilder builder = new StringBuilder();
            builder.append("Stored key was not of the expected type!");
            builder.append("\nExpected type: ");
            builder.append(SecretKey.class.getCanonicalName());
            builder.append("\nReturned type: ");
            builder.append(key.getClass().getCanonicalName());
            throw new GeneralSecurityException(builder.toString());
        }

    }
}
