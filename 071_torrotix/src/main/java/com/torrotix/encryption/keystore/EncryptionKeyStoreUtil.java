package com.torrotix.encryption.keystore;

import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.util.crypto.SecureEquals;
import com.torrotix.commons.util.crypto.algs.Crypt1Alg;
import com.torrotix.commons.util.crypto.algs.CryptStringAlgorithm;
import com.torrotix.encryption.keystore.exception.PrimaryKeyAliasNotSetException;
import com.torrotix.encryption.keystore.exception.PrimaryKeyNotFoundException;
import com.torrotix.encryption.keystore.exception.PrimaryKeyWrongTypeException;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.crypto.SecretKey;

/**
 * Utility class to retrieve keys from an encryption key store file.
 */
public class EncryptionKeyStoreUtil {

    public static final String PRIMARY_KEY_ALIAS_KEY = "encryption.keystore.alias";

    public static final String KEYSTORE_PATH_KEY = "encryption.keystore";

    public static final String KEYSTORE_PATH_ALT_KEY = "encryption.keystore.file";

    public static final String KEYSTORE_PATH_DEFAULT = "conf/encryption.keystore";

    public static final String KEYSTORE_PASSWORD_KEY = "encryption.keystore.password";

    public static final String KEYSTORE_PASSWORD_ALT_KEY = "server.keystore.password";

    public static final String LEGACY_ALIAS = "desEdeKey";

    static final String AES_ALGORITHM = "AES/CBC/PKCS5Padding";

    private final EncryptionKeyRegistry keyRegistry;
    private final EncryptionKeyStoreMigrationHelperFactory migrationHelperFactory;
    private final Map<?, ?> properties;
    private KeyStore keyStore;
    private String primaryAlias;
    private Path keyStorePath;
    private char[] keyStorePassword;
    private boolean keyStoreReplaced;
    private boolean keyStoreReplacementRequired;

    private boolean keysRegisteredAfterLoad;
    private boolean keyStoreReplacedAfterConversion;
    private Boolean caseSensitive;

    public EncryptionKeyStoreUtil(Map<?, ?> props) {
        this(new EncryptionKeyRegistry(), new EncryptionKeyStoreMigrationHelperFactory(), props);
    }

    EncryptionKeyStoreUtil(EncryptionKeyRegistry keyRegistry,
            EncryptionKeyStoreMigrationHelperFactory migrationHelperFactory, Map<?, ?> props) {
        this.keyRegistry = Objects.requireNonNull(keyRegistry);
        this.migrationHelperFactory = Objects.requireNonNull(migrationHelperFactory);
        this.properties = Objects.requireNonNull(props);
        // Both behaviours default to on, and callers may switch them off before loading.
        setKeysRegisteredAfterLoad(true);
        setKeyStoreReplacedAfterConversion(true);
    }

    /**
     * Whether the keys will be registered for use upon loading. Defaults to true.
     * @return true if keys are registered upon loading.
     */
    public boolean isKeysRegisteredAfterLoad() {
        return keysRegisteredAfterLoad;
    }

    /**
     * Set whether the keys should be registered once loaded.
     * @param keysRegisteredAfterLoad should keys be registered.
     */
    public void setKeysRegisteredAfterLoad(boolean keysRegisteredAfterLoad) {
        this.keysRegisteredAfterLoad = keysRegisteredAfterLoad;
    }

    /**
     * Whether, if migrating, the keystore file should be replaced.
     *
     * @return true if the keystore file should be replaced.
     */
    public boolean isKeyStoreReplacedAfterConversion() {
        return keyStoreReplacedAfterConversion;
    }

    /**
     * Set whether, if migrating, the keystore file should be replaced.
     * @param keyStoreReplacedAfterConversion should the keystore be replaced
     */
    public void setKeyStoreReplacedAfterConversion(boolean keyStoreReplacedAfterConversion) {
        this.keyStoreReplacedAfterConversion = keyStoreReplacedAfterConversion;
    }

    /**
     * Loads the encryption keys from the encryption keystore file.
     */
    public void loadEncryptionKeys() throws IOException, GeneralSecurityException {

        // Checked before the map is built so that a missing or wrong-type key raises its specific
        // exception. The first call also loads and migrates the keystore.
        assertPrimaryKeyExists();
        Map<String, SecretKey> keys = retrieveAliasToSecretKeyMap();

        // Get the algorithm to use. Note this is retrieved last in-order to
        // produce an error related to the absence of the key, if applicable,
        // rather than the algorithm.
        String primaryAlias = getPrimaryKeyAlias();

        // The alias from the properties is not normalized, so findPrimaryKey falls back to
        // ignoring case. assertPrimaryKeyExists has already found a SecretKey under this alias.
        String primaryAlg = findPrimaryKey(keys, primaryAlias).getAlgorithm();
        // Any other algorithm name is registered unchanged.
        if (primaryAlg.equals("AES")) {
            // Plain AES keys are used with the full cipher transformation.
            primaryAlg = AES_ALGORITHM;
        }

        if (isKeysRegisteredAfterLoad()) {
            // Register the loaded encryption keys so that later calls will work
            keyRegistry.register(primaryAlias, primaryAlg, keys);
        }
    }

    /**
     * Like loadEncryptionKeys, but a missing, unreadable or incomplete keystore gives false. The
     * loaded keystore is then dropped, so a later load reads the file again.
     */
    public boolean tryLoadEncryptionKeys() {
        try {
            loadEncryptionKeys();
            return true;
        }
        catch (IOException | GeneralSecurityException e) {
            clearKeyStore();
            return false;
        }
    }

    /**
     * @return (Nullable) The secret key.
     */
    public SecretKey getPrimaryKey() throws IOException, GeneralSecurityException {
        // Returns null both when the alias is missing and when the entry is not a secret key.
        Key key = getPrimaryKey0();

        if (key instanceof SecretKey) {
            return (SecretKey) key;
        }

        return null;
    }

    public KeyStore getKeyStore() throws IOException, GeneralSecurityException {
        // Loaded and migrated only once, then cached until clearKeyStore. The replacement flags
        // below describe this load only.
        if (keyStore == null) {
            // First verify and migrate the keystore.
            EncryptionKeyStoreMigrationHelper helper = migrationHelperFactory.create(getKeyStorePath(),
                    new KeyStorePassword(getKeyStorePassword()), new KeyPassword(getKeyStorePassword()));
            helper.setKeyStoreReplacedAfterConversion(isKeyStoreReplacedAfterConversion());
            setKeyStore(helper.loadKeyStore());
            setKeyStoreReplaced(helper.isKeyStoreReplaced());
            setKeyStoreReplacementRequired(helper.isKeyStoreReplacementRequired());
        }

        return keyStore;
    }

    /**
     * Decides once, and caches, whether the store matches aliases regardless of case. It probes
     * each secret-key alias under its upper- and lowercase forms. The answer is false only when
     * both forms return the same key, meaning the same algorithm and the same encoded bytes. For
     * example, alias "Key1" is treated as case-insensitive if "KEY1" and "key1" both resolve to
     * that key.
     */
    public boolean isCaseSensitive() throws IOException, GeneralSecurityException {
        if (caseSensitive == null) {
            KeyStore keyStore = getKeyStore();

            keys:
            for (String alias : Collections.list(keyStore.aliases())) {
                // Entries are read with the keystore password, and entries that are not secret
                // keys are ignored.
                Key key = keyStore.getKey(alias, getKeyStorePassword());
                if (!(key instanceof SecretKey)) {
                    continue keys;
                }

                String upper = uppercase(alias);
                String lower = lowercase(alias);
                // Aliases with no cased letters, such as "123", look the same in either form and
                // prove nothing, so they are skipped.
                if (alias.equals(upper) && alias.equals(lower)) {
                    continue keys;
                }

                Key upperKey = keyStore.getKey(upper, getKeyStorePassword());
                Key lowerKey = keyStore.getKey(lower, getKeyStorePassword());
                // A missing upper- or lowercase form means the store distinguishes case, so the
                // loop stops here.
                if (upperKey == null || lowerKey == null) {
                    // If either doesn't exist, then go with case sensitive.
                    return caseSensitive = true;
                }

                boolean alg, bin;
                byte[] keyBin = key.getEncoded();
                String keyAlg = key.getAlgorithm();

                alg = upperKey.getAlgorithm().equals(keyAlg);
                // The bytes are compared only when the algorithms already match.
                bin = alg && SecureEquals.secureEquals(upperKey.getEncoded(), keyBin);
                boolean upperDupe = (alg && bin);

                alg = lowerKey.getAlgorithm().equals(keyAlg);
                bin = alg && SecureEquals.secureEquals(lowerKey.getEncoded(), keyBin);
                boolean lowerDupe = (alg && bin);

                if (upperDupe && lowerDupe) {
                    return caseSensitive = false; // Case does not matter!
                }
            }

            // No alias showed case-insensitive behaviour, including the case of a store with no
            // secret keys at all.
            return caseSensitive = true; // Yep, case sensitive :(
        }

        return caseSensitive;
    }

    /**
     * Only secret-key entries are listed, with the alias case as the store reports it. The list
     * cannot be modified.
     */
    public List<String> getKeyAliases() throws IOException, GeneralSecurityException {
        KeyStore keyStore = getKeyStore();
        ArrayList<String> aliases = new ArrayList<>();

        for (String alias : Collections.list(keyStore.aliases())) {
            Key key = keyStore.getKey(alias, getKeyStorePassword());
            if (!(key instanceof SecretKey)) {
                continue;
            }

            aliases.add(alias);
        }

        aliases.trimToSize();
        return Collections.unmodifiableList(aliases);
    }

    protected void setKeyStore(KeyStore keyStore) {
        this.keyStore = keyStore;
    }

    /**
     * Whether the keystore was replaced during the last keystore load.
     */
    public boolean isKeyStoreReplaced() {
        return keyStoreReplaced;
    }

    protected void setKeyStoreReplaced(boolean keyStoreReplaced) {
        this.keyStoreReplaced = keyStoreReplaced;
    }

    /**
     * Whether the keystore is required to be replaced during the last keystore load.
     */
    public boolean isKeyStoreReplacementRequired() {
        return keyStoreReplacementRequired;
    }

    protected void setKeyStoreReplacementRequired(boolean keyStoreReplacementRequired) {
        this.keyStoreReplacementRequired = keyStoreReplacementRequired;
    }

    /**
     * Only the load results are reset. The cached path, password, alias and case sensitivity
     * survive, and the next getKeyStore reloads and migrates the file again.
     */
    protected void clearKeyStore() {
        setKeyStore(null);
        setKeyStoreReplaced(false);
        setKeyStoreReplacementRequired(false);
    }

    public Path getKeyStorePath() {
        if (keyStorePath == null) {
            // The alternate key takes precedence here, which is the reverse of the password
            // lookup. If neither is set, the default path is used.
            String ksp = get(KEYSTORE_PATH_ALT_KEY);
            if (ksp == null) {
                ksp = get(KEYSTORE_PATH_KEY);
            }
            if (ksp == null) {
                ksp = KEYSTORE_PATH_DEFAULT;
            }

            setKeyStorePath(Paths.get(ksp));
        }
        return keyStorePath;
    }

    protected void setKeyStorePath(Path keyStorePath) {
        this.keyStorePath = keyStorePath;
    }

    protected char[] getKeyStorePassword() throws GeneralSecurityException {
        if (keyStorePassword == null) {
            // The primary password key is tried before the alternate one. The stored value is
            // passed through CryptStringUtil.decrypt.
            String ksp = get(KEYSTORE_PASSWORD_KEY);
            if (ksp == null) {
                ksp = get(KEYSTORE_PASSWORD_ALT_KEY);
            }

            setKeyStorePassword(CryptStringUtil.decrypt(ksp).toCharArray());
        }
        // The cached array itself is returned, so every caller shares it.
        return keyStorePassword;
    }

    protected void setKeyStorePassword(char[] keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }

    protected String getPrimaryKeyAlias() throws GeneralSecurityException {
        if (primaryAlias == null) {
            String alias = get(PRIMARY_KEY_ALIAS_KEY);
            // Nothing is cached on failure, so a later call reads the properties again.
            if (alias == null) {
                throw new PrimaryKeyAliasNotSetException("Encryption primary key alias not set.");
            }
            setPrimaryAlias(alias);
        }
        return primaryAlias;
    }

    protected void setPrimaryAlias(String primaryAlias) {
        this.primaryAlias = primaryAlias;
    }

    private Map<String, SecretKey> retrieveAliasToSecretKeyMap() throws IOException, GeneralSecurityException {
        KeyStore keyStore = getKeyStore();
        Map<String, SecretKey> keys = new HashMap<>();

        for (String alias : Collections.list(keyStore.aliases())) {
            Key key = keyStore.getKey(alias, getKeyStorePassword());
            if (!(key instanceof SecretKey)) {
                continue;
            }

            // In a case-insensitive store the aliases are lowercased so the map keys are
            // consistent. Aliases that differ only by case collapse to one entry, and the last one
            // put wins.
            alias = normalize(alias);
            keys.put(alias, (SecretKey) key);
        }

        return keys;
    }

    private String normalize(String alias) throws IOException, GeneralSecurityException {
        if (isCaseSensitive()) {
            return alias;
        }

        return lowercase(alias);
    }

    private String lowercase(String alias) {
        return alias.toLowerCase(Locale.US);
    }

    private String uppercase(String alias) {
        return alias.toUpperCase(Locale.US);
    }

    private void assertPrimaryKeyExists() throws IOException, GeneralSecurityException {
        Key key = getPrimaryKey0();

        if (key == null) {
            throw new PrimaryKeyNotFoundException("Could not retrieve encryption key from keystore.");
        }

        if (!(key instanceof SecretKey)) {
            StringBuilder builder = new StringBuilder();

            builder.append("Stored key was not of the expected type!");
            builder.append("\nExpected type: ").append(SecretKey.class.getCanonicalName());
            builder.append("\nReturned type: ").append(key.getClass().getCanonicalName());

            throw new PrimaryKeyWrongTypeException(builder.toString());
        }
    }

    private Key getPrimaryKey0() throws IOException, GeneralSecurityException {
        KeyStore keyStore = getKeyStore();
        String alias = getPrimaryKeyAlias();
        char[] pass = getKeyStorePassword();

        return keyStore.getKey(alias, pass);
    }

    private String get(String key) {
        Object value = properties.get(key);
        // Absent and null values both yield null rather than the text "null". Values that are not
        // strings are converted with String.valueOf.
        if (value == null) {
            return null;
        }

        return String.valueOf(value);
    }

    /**
     * Looks up the primary key by alias, falling back to a case-insensitive match.
     *
     * @param primaryKeys MAPPING of the all the keys in the key store; alias to secret key
     * @param firstTryKey THE alias that is looked up first
     * @return THE secret key that was found
     */
    private SecretKey findPrimaryKey(Map<String, SecretKey> primaryKeys, String firstTryKey) {
        // The exact match wins. Otherwise the first case-insensitive match in HashMap iteration
        // order is taken, so which of several aliases differing only by case is chosen is
        // unspecified. Returns null if nothing matches.
        SecretKey key = primaryKeys.get(firstTryKey);
        if (key == null) {
            for (Map.Entry<String, SecretKey> e : primaryKeys.entrySet()) {
                if (e.getKey().equalsIgnoreCase(firstTryKey)) {
                    key = e.getValue();
                    break;
                }
            }
        }

        return key;
    }

    static class EncryptionKeyStoreMigrationHelperFactory {

        EncryptionKeyStoreMigrationHelper create(final Path keyStorePath,
                final KeyStorePassword keyStorePassword, final KeyPassword keyPassword) {

            // A relative path is resolved against the working directory here, and the same
            // normalized path is given to both the file replacer and the helper.
            final Path keyStorePathNormalized = keyStorePath.toAbsolutePath().normalize();
            final KeyStoreIOHelper keyStoreIOHelper = new KeyStoreIOHelper(keyStorePassword);
            final JCEKeyStoreReader jceKeyStoreReader = new JCEKeyStoreReader(keyStorePassword, keyPassword);
            final KeyStoreFileReplacer keyStoreFileReplacer = new KeyStoreFileReplacer(keyStorePathNormalized);
            final PKCS12KeyStoreCopier pkcs12KeyStoreCopier = new PKCS12KeyStoreCopier(keyStoreIOHelper, keyPassword);
            return new EncryptionKeyStoreMigrationHelper(keyStoreIOHelper, jceKeyStoreReader,
                    keyStoreFileReplacer, pkcs12KeyStoreCopier, keyStorePathNormalized);
        }
    }

    static class EncryptionKeyRegistry {

        void register(String keyName, String alg, Map<String, SecretKey> collection) {

            // Register the algorithm and make it the default one.
            CryptStringAlgorithm aesAlg = new Crypt1Alg(keyName, alg, collection);
            CryptStringUtil.registerCryptStringAlgorithm(aesAlg);

            // Each call creates a new algorithm and makes it the default, replacing whatever
            // default was set before.
            CryptStringUtil.getDefaultInstance().setDefaultCryptAlg(aesAlg);
        }
    }
}
