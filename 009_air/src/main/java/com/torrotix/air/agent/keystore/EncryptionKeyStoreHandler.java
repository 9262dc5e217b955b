/*
 * Sets up, checks and reads a PKCS12 keystore of secret keys, using KeyStoreHandler's cached load
 * and store helpers. setupKeyStore creates the file and an AES key under the configured alias when
 * either is missing. testKeyStore only checks, and throws a specific exception for the first thing
 * missing. retrieveAliasToSecretKeyMap reads every secret-key entry with the keystore password.
 */
package com.torrotix.air.agent.keystore;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKey;

/**
 * Handler for a PKCS12 keystore of secret keys (the type EncryptionKeyStoreUtil converts older
 * JCEKS keystores to). The keystore password is also used as the password
 * of every key entry.
 */
public class EncryptionKeyStoreHandler extends KeyStoreHandler {
	private String alias;
	/**
	 * Filled once by retrieveAliasToSecretKeyMap and then returned as is, so entries added to the
	 * keystore afterwards are not seen through this handler.
	 */
	private Map<String, SecretKey> keys = null;
	
	public EncryptionKeyStoreHandler(String path, String alias, String pass) {
		super(path, pass, "PKCS12");
		this.alias = alias;
	}
	
	@Override
	public void setupKeyStore() throws FileNotFoundException, GeneralSecurityException, IOException { 
		if (!keyStoreExists()) {
			createKeyStore();
		}
		if (!canOpenKeyStore()) {
			throw new GeneralSecurityException("Keystore exists but could not be opened!");
		}
		if (!canLoadKey(alias, pass.toCharArray())) {
			createSecretKey(alias, pass.toCharArray());
		}
		// Checks again after createSecretKey, so a key that still cannot be read back fails setup
		// instead of passing silently.
		if (!canLoadKey(alias, pass.toCharArray())) {
			throw new GeneralSecurityException("Key exists but could not be loaded!");
		}
	}
	
	public void testKeyStore() throws GeneralSecurityException, IOException {
		if (alias == null) {
			throw new GeneralSecurityException("no key alias defined");
		}
		if (getPass() == null) {
			throw new GeneralSecurityException("no key password defined");
		}
		if (!keyStoreExists()) {
			throw new FileNotFoundException("keystore not found path=" + getKeyStoreFile().getAbsolutePath());
		}
		if (!canOpenKeyStore()) {
			throw new GeneralSecurityException("cannot load keystore path=" + getKeyStoreFile().getAbsolutePath());
		}
		if (!canLoadKey(alias, pass.toCharArray())) {
			throw new GeneralSecurityException("cannot load key: alias=" + alias);
		}
	}
	
	public Map<String, SecretKey> retrieveAliasToSecretKeyMap() throws GeneralSecurityException, IOException {
		if (keys == null) {
			Map<String, SecretKey> loaded = new HashMap<String, SecretKey>();
			KeyStore keyStore = loadKeyStore();
			Enumeration<String> aliases = keyStore.aliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				// A wrong password makes getKey throw, which aborts the whole load and leaves keys
				// null, so the next call starts over.
				Key key = keyStore.getKey(alias, pass.toCharArray());
				// Entries that are not secret keys, such as private keys, are skipped.
				if (key instanceof SecretKey) {
					loaded.put(alias, (SecretKey)key);
				}
			}
			keys = loaded;
		}
		return keys;
	}
}
