/*
 * Exercises key-based string encryption: a JCEKS keystore with one AES key is written to a temp
 * file and loaded through EncryptionKeyStoreUtil, after which CryptStringUtil's static methods
 * encrypt and decrypt with it. The test then reloads the converted keystore. It also checks a
 * value under an unknown alias, a configured alias missing from the store, and a missing keystore
 * file. Loading keys changes the static default instance, so it is reset after each test.
 */
package com.torrotix.commons.util.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.encryption.keystore.EncryptionKeyStoreUtil;
import com.torrotix.encryption.keystore.exception.PrimaryKeyNotFoundException;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGenerator;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CryptStringUtilTest {

    @TempDir
    Path dir;

    @AfterEach
    void resetDefault() {
        CryptStringUtil.setDefaultInstance(null);
    }

    @Test
    void encryptsWithTheKeysOfAJceksKeystore() throws Exception {
        Path file = dir.resolve("encryption.keystore");
        KeyStore jceks = KeyStore.getInstance("JCEKS");
        jceks.load(null, null);
        KeyGenerator gen = KeyGenerator.getInstance("AES");
        gen.init(128);
        // Entry and store share the password changeit, which the properties give only in scrambled
        // form.
        jceks.setKeyEntry("aes128key", gen.generateKey(), "changeit".toCharArray(), null);
        try (OutputStream out = Files.newOutputStream(file)) {
            jceks.store(out, "changeit".toCharArray());
        }
        Map<String, String> props = new HashMap<>();
        props.put("encryption.keystore", file.toString());
        props.put("encryption.keystore.alias", "aes128key");
        props.put("encryption.keystore.password", CryptStringUtil.scramble("changeit"));

        EncryptionKeyStoreUtil util = new EncryptionKeyStoreUtil(props);
        util.loadEncryptionKeys();
        // Loading reports that the keystore file was replaced, and the reload below reads that
        // replaced file.
        assertTrue(util.isKeyStoreReplaced());
        String encrypted = CryptStringUtil.encrypt("s3cret");
        // Encrypted values carry a crypt1 prefix and the key alias, and isEncrypted tells them
        // from plain text.
        assertTrue(encrypted.startsWith("crypt1{aes128key:"), encrypted);
        assertTrue(CryptStringUtil.isEncrypted(encrypted));
        assertFalse(CryptStringUtil.isEncrypted("s3cret"));
        assertEquals("s3cret", CryptStringUtil.decrypt(encrypted));
        // decrypt also turns a scrambled value back into plain text.
        assertEquals("pw", CryptStringUtil.decrypt(CryptStringUtil.scramble("pw")));

        // the converted keystore file holds the same key
        assertTrue(new EncryptionKeyStoreUtil(props).tryLoadEncryptionKeys());
        assertEquals("s3cret", CryptStringUtil.decrypt(encrypted));

        // a value made with a key the keystore lacks stays as it is
        String otherKey = encrypted.replace("aes128key", "otherkey");
        assertEquals(otherKey, CryptStringUtil.decrypt(otherKey));
        props.put("encryption.keystore.alias", "otherkey");
        // loadEncryptionKeys throws when the configured alias is not in the keystore, while
        // tryLoadEncryptionKeys reports a missing file by returning false instead of throwing.
        assertThrows(PrimaryKeyNotFoundException.class, () -> new EncryptionKeyStoreUtil(props).loadEncryptionKeys());
        props.put("encryption.keystore", dir.resolve("missing.keystore").toString());
        assertFalse(new EncryptionKeyStoreUtil(props).tryLoadEncryptionKeys());
    }
}
