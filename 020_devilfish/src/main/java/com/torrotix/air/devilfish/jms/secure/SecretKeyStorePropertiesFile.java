/*
 * Keeps per-endpoint API keys and their secret bytes in memory and mirrors them to a properties
 * file, with each value Base64-encoded and then encrypted. Every public method is synchronized on
 * the instance, so the two maps, the file and the timestamps change together. Reads fall back to
 * reloading the file when the cached entry is missing or the file seems to have changed on disk.
 * Writes always rewrite the whole file from the in-memory maps. Each write records the file's
 * timestamp so that the store does not mistake its own write for an outside change.
 */
package com.torrotix.air.devilfish.jms.secure;

import com.torrotix.air.securedata.Base64Codec;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.crypto.CryptStringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;

/**
 * Stores secretkeys in a properties file of <code>properties</code> format.
 * This object is threadsafe.
 */
public class SecretKeyStorePropertiesFile implements SecretKeyStore, APIKeyLookup {
    private static final Logger log = Logger.getLogger(SecretKeyStorePropertiesFile.class);

    /**
     * Keyed by "endpointId:apiKey" as built by mapKey, and holds the raw secret bytes.
     */
    private Map<String, byte[]> secretKeys;
    /**
     * Index from endpoint id to its API keys, kept in step with the keys of secretKeys.
     */
    private Map<String, Set<String>> apiKeys;
    private File file;
    private long fileLastModified;
    /**
     * Wall-clock time of the last disk timestamp check, used by isModified to limit checks to one
     * every two seconds.
     */
    private long lastModifiedCheck;
    private Random random;
    private Base64Codec codec;

    /**
     * 
     * @param file the file to persist and load secret keys. must not be null.
     * @param random to use for key pair generation. must not be null.
     */
    public SecretKeyStorePropertiesFile(File file, Random random) {
        this.file = file;
        this.random = random;

        secretKeys = new HashMap<String, byte[]>();
        apiKeys = new HashMap<String, Set<String>>();
        codec = new Base64Codec();
    }

    @Override
    public synchronized byte[] getSecretKey(String agentEndpointId,
            String apiKey) {
        // These calls throw NullPointerException on null arguments before any state is touched.
        agentEndpointId.getClass();
        apiKey.getClass();

        String key = mapKey(agentEndpointId, apiKey);
        byte[] secret;
        // A cache hit is trusted unless the throttled timestamp check reports an outside change. A
        // miss always forces a reload, and if the file is absent the result stays null.
        if (isModified() || (secret = secretKeys.get(key)) == null) {
            readKeys();
            secret = secretKeys.get(key);
        }
        return secret;
    }

    @Override
    public synchronized void addSecretKey(String agentEndpointId, String apiKey,
            byte[] secretKey) {
        agentEndpointId.getClass();
        apiKey.getClass();
        secretKey.getClass();

        String key = mapKey(agentEndpointId, apiKey);
        // The in-memory maps are updated even when the write below is skipped or fails, so callers
        // in this process see the new key either way.
        byte[] old = secretKeys.put(key, secretKey);
        addApiKey(apiKeys, agentEndpointId, apiKey);
        // The file is only rewritten for a new key or changed bytes, so re-adding identical bytes
        // costs no disk write.
        if (old == null || !Arrays.equals(old, secretKey)) {
            writeKeys();
        }
    }


    @Override
    public synchronized boolean removeSecretKey(String agentEndpointId,
            String apiKey) {
        agentEndpointId.getClass();
        apiKey.getClass();

        String key = mapKey(agentEndpointId, apiKey);
        // Writing only when something was removed keeps a no-op removal from touching the file.
        byte[] old = secretKeys.remove(key);
        removeApiKey(apiKeys, agentEndpointId, apiKey);
        if (old != null) {
            writeKeys();
            return true;
        }
        return false;
    }

    @Override
    public synchronized String getApiKey(String agentEndpointId) {
        Set<String> keys;
        // An endpoint that maps to an empty set counts as a cache hit here. That is what lets
        // removeKeys end once the last key is gone.
        if (isModified() || (keys = apiKeys.get(agentEndpointId)) == null) {
            readKeys();
            keys = apiKeys.get(agentEndpointId);
        }
        if (keys == null || keys.isEmpty()) {
            return null;
        }
        // With several keys the choice follows HashSet iteration order, so which key comes back is
        // not defined.
        return keys.iterator().next();
    }

    @Override
    public synchronized APIKeyPair generateKeyPair(String agentEndpointId) {
        // 8 random bytes hex-encode to 16 characters. For endpoint "e7" the key looks like
        // "ucd-agent-e7-" followed by those 16 characters, and the secret is 16 bytes.
        byte[] apiKeyBits = new byte[8];
        byte[] secretKey = new byte[16];

        random.nextBytes(apiKeyBits);
        random.nextBytes(secretKey);
        String apiKey = "ucd-agent-" + agentEndpointId + "-" + new String(Hex.encodeHex(apiKeyBits));
        // Re-entering the synchronized addSecretKey on the same thread is allowed, and this call
        // persists the pair before it is returned.
        addSecretKey(agentEndpointId, apiKey, secretKey);
        
        return new APIKeyPair(apiKey, secretKey);
    }

    public synchronized void removeKeys(String agentEndpointId) {
        String apiKey;
        // Each pass removes one key from the endpoint's set. When the set is empty, getApiKey
        // returns null and the loop stops.
        while ((apiKey = getApiKey(agentEndpointId)) != null) {
            removeSecretKey(agentEndpointId, apiKey);
        }
    }

    private String mapKey(String agentEndpointId, String apiKey) {
        return agentEndpointId + ":" + apiKey;
    }

    /**
     * Splits at the first colon. "e7:ucd-agent-e7-ab" gives ["e7", "ucd-agent-e7-ab"], so an API
     * key may contain colons but an endpoint id containing one would be split inside it.
     */
    private String[] parseMapKey(String key) {
        int separator = key.indexOf(':');
        if (separator == -1) {
            return null;
        }
        
        return new String[] {
            key.substring(0, separator),
            key.substring(separator + 1)
        };
    }

    private void writeKeys() {
        Properties props = new Properties();
        // Null values are skipped. An entry whose encryption fails is logged and left out of the
        // file, while the other entries are still written.
        for (Map.Entry<String, byte[]> e : secretKeys.entrySet()) {
            String key = e.getKey();
            byte[] val = e.getValue();
            if (val == null) {
                continue;
            }
            String encoded = codec.encodeToString(val);
            try {
                props.setProperty(key, CryptStringUtil.encrypt(encoded));
            } catch (GeneralSecurityException ex) {
                log.error("Cannot encrypt API key", ex);
            }
        }
        try {
            // The parent directory is created on demand, so the first write works on a fresh
            // install path.
            File parent = file.getParentFile();
            if (parent != null) {
                IO.mkdirs(parent);
            }
            FileOutputStream out = new FileOutputStream(file);
            try {
                props.store(out, null);
            }
            finally {
                out.close();
            }
            // Recording the new timestamp right after the write stops the next isModified check
            // from triggering a reload.
            updateLastModified();
        } catch (IOException e) {
            // Write failures are only logged. Memory then holds keys the file lacks until a later
            // successful write.
            log.error("Error writing api keys: " + file.getAbsolutePath(), e);
        }
    }

    private void readKeys() {
        Properties p = new Properties();
        try {
            FileInputStream in = new FileInputStream(file);
            try {
                p.load(in);
            }
            finally {
                in.close();
            }
            updateLastModified();
            // The maps are built aside and swapped in only after every entry has decrypted, so a
            // single bad entry leaves the previous cache in place.
            Map<String, byte[]> secretKeys = new HashMap<String, byte[]>();
            Map<String, Set<String>> apiKeys = new HashMap<String, Set<String>>();
            for (Map.Entry<Object, Object> e : p.entrySet()) {
                if (e.getKey() == null
                        || e.getValue() == null) {
                    continue;
                }
                String key = e.getKey().toString();
                String value = e.getValue().toString();
                String[] parts = parseMapKey(key);
                if (parts == null) {
                    // Properties whose key has no colon cannot be mapped to an endpoint and are
                    // ignored.
                    continue;
                }
                secretKeys.put(key, codec.decodeFromString(CryptStringUtil.decrypt(value)));
                addApiKey(apiKeys, parts[0], parts[1]);
            }
            this.secretKeys = secretKeys;
            this.apiKeys = apiKeys;
        } catch (FileNotFoundException e) {
            // A missing file is the normal first-run case. It is logged at debug level and the
            // maps are left as they were.
            if (log.isDebugEnabled()) {
                log.debug("API key file not found: " + file.getAbsolutePath(), e);
            }
        } catch (IOException e) {
            log.error("Error reading API key file: " + file.getAbsolutePath(), e);
        } catch (GeneralSecurityException e) {
            log.error("Cannot decrypt API key", e);
        }
    }

    private void addApiKey(Map<String, Set<String>> apiKeys, String agentEndpointId,
            String apiKey) {
        Set<String> keys = apiKeys.get(agentEndpointId);
        if (keys == null) {
            keys = new HashSet<String>();
            apiKeys.put(agentEndpointId, keys);
        }
        keys.add(apiKey);
    }

    private void removeApiKey(Map<String, Set<String>> apiKeys, String agentEndpointId,
            String apiKey) {
        Set<String> keys = apiKeys.get(agentEndpointId);
        if (keys != null) {
            keys.remove(apiKey);
        }
    }

    private boolean isModified() {
        long now = System.currentTimeMillis();
        // Math.abs makes a clock that moved backwards count as recent too. For example, checks at
        // 10000 ms and 11500 ms give a 1500 ms gap, so the second returns false without touching
        // the disk.
        if (Math.abs(now - lastModifiedCheck) < 2000) {
            return false;
        }
        long mod = file.lastModified();
        lastModifiedCheck = now;
        // File.lastModified returns 0 when the file is missing or cannot be read, and that is
        // treated as unchanged rather than as a change.
        return mod != 0L && mod != fileLastModified;
    }

    private void updateLastModified() {
        fileLastModified = file.lastModified();
        lastModifiedCheck = System.currentTimeMillis();
    }
}
