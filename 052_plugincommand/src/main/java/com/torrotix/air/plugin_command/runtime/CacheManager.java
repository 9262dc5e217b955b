package com.torrotix.air.plugin_command.runtime;

import com.torrotix.air.plugin_command.Utils;
import com.torrotix.commons.util.Check;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;

/**
 * Responsible for caching copies of plugins for multiple
 * executions.  
 * See Fetcher.java for retrieving the plugin payloads.
 *
 */
public class CacheManager { 

    private static final Logger log
        = Logger.getLogger(CacheManager.class);
    
    /* Attributes */

    /**
     * Keeps track of all cached entries along with their key.
     */
    private final Map<String, CacheEntry> cacheLookup
        = new HashMap<String, CacheEntry>();
    
    private final Fetcher fetcher;
    
    private final ExecutorService cleanupExecutor
        = Executors.newSingleThreadExecutor();
    
    /* Methods */

    public CacheManager(Fetcher fetcher) {
        Check.nonNull(fetcher, "fetcher was null");
        this.fetcher = fetcher;
        
        // initialize the cache lookup map
        File baseDir = this.fetcher.getBaseDir();
        if (!baseDir.isDirectory()) {
            log.debug("Plugin base directory doesn't exist.  Creating it: "
                + baseDir.getPath());
            baseDir.mkdirs();
        }
        
        // A directory name may contain underscores only in the hash part. For example,
        // "foo_12_ab_cd" gives id foo, version 12 and hash ab_cd.
        File[] pluginDirs
            = Utils.directoryNameFilter(baseDir, "*_*_*");
        
        for (File pluginDir : pluginDirs) {
            String pluginDirName = pluginDir.getName();
            log.trace("Found plugin directory name: "
                + pluginDirName);
            
            // Extract the 3 major components of the directory name
            // we expect this in the form: <ID>_<VERSION>_<HASH>
            Pattern pattern = Pattern.compile("([^_]+)_([\\d]+)_(.+)");
            Matcher matcher = pattern.matcher(pluginDirName);
            // find() is used, not matches(), so "a_b_3_h" yields id b. A version too long for a
            // Long throws NumberFormatException.
            if (!matcher.find()) {
                log.warn("Plugin directory name"
                    + " '" + pluginDirName + "' is invalid."
                    + "  Expected the form: <ID>_<VERSION>_<HASH>");
                continue;
            }
            
            String id = matcher.group(1);
            Long version = Long.valueOf(matcher.group(2));
            String hash = matcher.group(3);
            
            CacheEntry entry = addNewCacheEntry(id, version, hash);
            // Directories found at startup already have a location, so lock() never fetches them
            // again.
            entry.setCacheBase(pluginDir);
        }
        
        log.debug("Initializing CacheManager with the following entries: "
                + cacheLookup);
    }
    
    protected Fetcher getFetcher() {
        return fetcher;
    }

    /**
     * Retrieves an entry associated with the pluginId/Version combo.  This
     * will cause a read lock to be taken against the cache entry.  The
     * method will block while either acquiring the lock or initial payload fetch.
     * It is the responsibility of the caller to unlock().
     * 
     * @throws FetcherException
     */
    public CacheEntry getEntry(String id, Long version) 
            throws FetcherException {
        
        CacheEntry result = null;
        
        // The hash is asked for on every call, outside the map lock.
        String hash = fetcher.getHash(id, version);
        
        String key = getKey(id, version, hash);
        // Only lookup and insert are synchronized. lock() runs outside, so a slow fetch of one
        // plugin does not block lookups of others.
        synchronized (cacheLookup) {
            result = cacheLookup.get(key);
            if (result == null) {
                log.trace("Didn't find key '" + key
                    + "' in cache.  Attempting to download.");
                result = addNewCacheEntry(id, version, hash);
            }
            else {
                log.trace("Found CacheEntry for key '" + key
                    + "'.  Skipping download.");
            }
        }
        result.lock();
        
        return result;
    }

    /**
     * This is unsynchronized. It is called only from the constructor and under the cacheLookup
     * lock.
     */
    private CacheEntry addNewCacheEntry(String id, 
            Long version, String hash) {

        
        CacheEntry result = new CacheEntry(this, id, version, hash);
        String key = getKey(id, version, hash);
        
        cacheLookup.put(key, result);
        
        return result;
    }
    
    public void shutdown() {
        cleanupExecutor.shutdown();
    }
    
    /**
     * Waits up to 10 seconds for the cleanup executor to terminate.
     * 
     * @throws InterruptedException
     */
    public void awaitTermination() throws InterruptedException {
        // The result is ignored, so this returns after 10 seconds even if cleanup is still
        // running.
        cleanupExecutor.awaitTermination(10, TimeUnit.SECONDS);
    }
    
    /* Utility Methods */
    
    protected String getKey(String pluginId, Long pluginVersion, 
            String pluginHash) {
        
        // only the first 16 bytes of the hash text go into the key
        byte[] sub = new byte[16];
        // This uses the platform default charset. Shorter hashes are zero-padded: "ab" gives
        // "6162" followed by 28 zeros. Hashes sharing their first 16 bytes map to the same entry.
        byte[] decoded = pluginHash.getBytes();
        int minLength = Math.min(sub.length, decoded.length);
        System.arraycopy(decoded, 0, sub, 0, minLength);
        String subHash = String.valueOf(Hex.encodeHex(sub));
        
        String key = pluginId + "_" + pluginVersion + "_" + subHash;
        return key;
    }
    
    protected File fetch(String id, Long version, String hash) 
            throws FetcherException {
        return fetcher.fetch(id, version, hash);
    }

    public File getBaseDir() {
        return fetcher.getBaseDir();
    }
}
