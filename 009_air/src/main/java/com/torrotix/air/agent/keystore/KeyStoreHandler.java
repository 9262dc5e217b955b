/*
 * Base for handlers that own one keystore file: it holds the path, type and password, caches the
 * loaded KeyStore, and writes that cached instance back after each change. Subclasses call
 * keyStoreExists, createKeyStore, canOpenKeyStore, canLoadKey and createSecretKey from
 * setupKeyStore. All writes go through storeKeyStore, which saves the cached object, so a change
 * reaches disk only if it was made to that same instance. The keystore password protects the file,
 * while entry passwords are passed in separately.
 */
package com.torrotix.air.agent.keystore;

import com.torrotix.air.keytool.KeytoolHelper;
import com.torrotix.commons.util.crypto.SecureRandomHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.log4j.Logger;

public abstract class KeyStoreHandler {
    private static final Logger log = 
        Logger.getLogger(KeyStoreHandler.class);
    
    /**
     * Set by createKeyStore or by the first loadKeyStore and reused afterwards; nothing in this
     * class reloads it from disk once set.
     */
    private KeyStore keyStore;
    private String keyStoreType;
    
    protected File keyStoreFile;
    protected String path;
    protected String pass;
    protected KeytoolHelper keyHelper;
    
    public KeyStoreHandler(String path, String pass, String keyStoreType) {
        this.path = path;
        this.pass = pass;
        this.keyStoreType = keyStoreType;
        this.keyStoreFile = new File(path);
        keyHelper = new KeytoolHelper();
    }
    
    public abstract void setupKeyStore() throws FileNotFoundException, 
            GeneralSecurityException, IOException;

    protected void createKeyStore() 
            throws GeneralSecurityException, IOException {
        log.info("Creating keystore in path " + path);
        
        // The created instance becomes the cache, so later loads do not read the file back.
        keyStore = keyHelper.generateKeyStore(keyStoreFile, keyStoreType, pass);
        storeKeyStore();
    }
    
    protected void storeKeyStore() throws GeneralSecurityException, IOException {
        // Overwrites the whole file with the cached keystore, protected by the keystore password;
        // the stream is closed even if store fails.
        OutputStream os = new FileOutputStream(keyStoreFile.getAbsolutePath());       
        try {
            keyStore.store(os, pass.toCharArray());
        }
        finally {
            os.close();
        }
    }
    
    protected boolean keyStoreExists() {
        return keyStoreFile.isFile();
    }
    
    /**
     * Any failure, including a missing file or a wrong password, gives false instead of throwing.
     */
    protected boolean canOpenKeyStore() {
        boolean result = false;
        try {
            result = loadKeyStore() != null;
        }
        catch (Throwable t) {
            result = false;
        }
        return result;
    }
    
    /**
     * True only if the entry exists and the given password recovers it; every error, including a
     * wrong password, gives false.
     */
    protected boolean canLoadKey(String alias, char[] password) {
        boolean result = false;
        try {
            KeyStore keyStore = loadKeyStore();
            result = getKey(keyStore, alias, password) != null;
        }
        catch (Throwable t) {
            result = false;
        }
        return result;
    }
    
    protected void createSecretKey(String alias, char[] password) 
            throws GeneralSecurityException, IOException {
        KeyStore ks = loadKeyStore();
        
        try {
            log.info("Creating new encryption key.");
            SecureRandom sr = SecureRandomHelper.getSecureRandom();
            KeyGenerator keygen = KeyGenerator.getInstance("AES");
            keygen.init(128, sr);
            SecretKey key = keygen.generateKey();
            // ks is the cached instance returned by loadKeyStore, so storeKeyStore below writes
            // this new entry.
            setKeyEntry(ks, alias, key, password, null);
        }
        catch (NoSuchAlgorithmException impossible) {
            throw new RuntimeException(impossible);
        }
        
        storeKeyStore();
    }
    
    /**
     * Uses the cached field directly rather than loadKeyStore, so the keystore must already have
     * been created or loaded.
     */
    protected void addCerts(String alias, PrivateKey privKey, char[] password, Certificate[] certs) 
        throws GeneralSecurityException, IOException {
        setKeyEntry(keyStore, alias, privKey, password, certs);
        
        storeKeyStore();
    }

    /**
     * Reads the file only on the first call; a failed read leaves the cache empty, so the next
     * call tries again. An unavailable keystore type becomes a RuntimeException.
     */
    protected KeyStore loadKeyStore() throws GeneralSecurityException, IOException {
        if (keyStore == null) {
            KeyStore ks;
            try {
                ks = KeyStore.getInstance(keyStoreType);
            }
            catch (KeyStoreException e) {
                throw new RuntimeException("Key store type \"" + keyStoreType + "\" is not available", e);
            }
            
            File file = keyStoreFile;
            InputStream in = new FileInputStream(file);
            try {
                ks.load(in, pass.toCharArray());
            }
            finally {
                in.close();
            }
            keyStore = ks;
        }
        
        return keyStore;
    }
    
    protected void setKeyEntry(KeyStore ks, String alias, Key key, char[] password, Certificate[] chain)
            throws KeyStoreException {
        ks.setKeyEntry(alias, key, password, chain);
    }
    
    protected Key getKey(KeyStore ks, String alias, char[] password)
            throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {
        return ks.getKey(alias, password);
    }

    protected File getKeyStoreFile() {
        return keyStoreFile;
    }

    protected String getPass() {
        return pass;
    }
}
