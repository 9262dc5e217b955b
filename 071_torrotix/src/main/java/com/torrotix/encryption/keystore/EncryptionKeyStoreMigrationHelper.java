/*
 * Loads the encryption keystore and converts it from JCEKS to PKCS12 when needed. loadKeyStore
 * first checks the file's leading magic number through JCEKeyStoreReader. A file without it is
 * loaded as PKCS12 directly. A JCEKS file is read, copied entry by entry into a new PKCS12
 * keystore and, if enabled, written back over the file. Two flags record the outcome for callers
 * to query after loading; the code only ever sets them and never clears them.
 */
package com.torrotix.encryption.keystore;

import java.io.IOException;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * Loads the encryption keystore. A JCEKS keystore is converted to PKCS12 and, unless switched
 * off, the file is replaced by the converted keystore.
 */
public class EncryptionKeyStoreMigrationHelper {

    private final KeyStoreIOHelper keyStoreIOHelper;
    private final JCEKeyStoreReader jceKeyStoreReader;
    private final KeyStoreFileReplacer keyStoreFileReplacer;
    private final PKCS12KeyStoreCopier pkcs12KeyStoreCopier;
    private final Path keyStorePath;

    /**
     * Defaults to true, and must be changed before loadKeyStore to have any effect.
     */
    private boolean keyStoreReplacedAfterConversion = true;
    private boolean keyStoreReplaced;
    private boolean keyStoreReplacementRequired;

    public EncryptionKeyStoreMigrationHelper(KeyStoreIOHelper keyStoreIOHelper, JCEKeyStoreReader jceKeyStoreReader,
            KeyStoreFileReplacer keyStoreFileReplacer, PKCS12KeyStoreCopier pkcs12KeyStoreCopier, Path keyStorePath) {
        this.keyStoreIOHelper = keyStoreIOHelper;
        this.jceKeyStoreReader = jceKeyStoreReader;
        this.keyStoreFileReplacer = keyStoreFileReplacer;
        this.pkcs12KeyStoreCopier = pkcs12KeyStoreCopier;
        this.keyStorePath = keyStorePath;
    }

    public void setKeyStoreReplacedAfterConversion(boolean keyStoreReplacedAfterConversion) {
        this.keyStoreReplacedAfterConversion = keyStoreReplacedAfterConversion;
    }

    public KeyStore loadKeyStore() throws IOException, GeneralSecurityException {
        if (!jceKeyStoreReader.isJCEKeyStore(keyStorePath)) {
            return keyStoreIOHelper.load(KeyStoreIOHelper.PKCS12, keyStorePath);
        }
        KeyStore converted = pkcs12KeyStoreCopier.copy(jceKeyStoreReader.read(keyStorePath));
        // Set before the file write, so if replace throws, callers still see the replacement as
        // required but not done.
        keyStoreReplacementRequired = true;
        if (keyStoreReplacedAfterConversion) {
            keyStoreFileReplacer.replace(keyStoreIOHelper.toBytes(converted));
            keyStoreReplaced = true;
        }
        // The converted keystore is returned whether or not the file was rewritten, so callers get
        // PKCS12 either way.
        return converted;
    }

    public boolean isKeyStoreReplaced() {
        return keyStoreReplaced;
    }

    public boolean isKeyStoreReplacementRequired() {
        return keyStoreReplacementRequired;
    }
}
