package com.torrotix.air.plugin_command.runtime;

import com.torrotix.commons.util.Check;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;

/**
 * Manages the cache of downloaded plugin steps.
 */
public class CacheManager {
    /*==================
     * Fields
     *================*/
    private static final Logger log = Logger.getLogger(CacheManager.class);
    /**
     * Guarded by synchronizing on the map itself in getEntry. The constructor fills it before the
     * object can be shared.
     */
    private final Map<String, CacheEntry> cacheLookup = 
            new HashMap<String, CacheEntry>();
    private final Fetcher fetcher;
    /**
     * A single worker, so submitted cleanups run one at a time in submission order.
     */
    private final ExecutorService cleanupExecutor 
        = Executors.newSingleThreadExecutor();
    
    /*==================
     * Methods
     *================*/
    public CacheManager(Fetcher fetcher) throws IOException {
        Check.nonNull(fetcher, "fetcher was null");
        this.fetcher = fetcher;
        File baseDir = this.fetcher.getBaseDir();
        if (!baseDir.isDirectory()) {
            if (log.isDebugEnabled()) {
                log.debug("Plugin base directory doesn't exist.  Creating it: "
                    + baseDir.getPath());
            }
            baseDir.mkdirs();
        }
        
        // Initialize the cache from what exists already on disk.
        File[] pluginDirs = getPluginDirs(baseDir, "*_*_*");
        for (File pluginDir : pluginDirs) {
            String pluginDirName = pluginDir.getName();
            if (log.isTraceEnabled()) {
                log.trace("Found plugin directory name: " + pluginDirName);
            }
            
            // The ID cannot contain an underscore and the version is digits only. The hash takes
            // the rest, underscores included: "myplugin_12_a1b2" gives ID "myplugin", version 12,
            // hash "a1b2". A matching-glob name that fails here is skipped with a warning.
            Pattern pattern = Pattern.compile("([^_]+)_([\\d]+)_(.+)");
            Matcher matcher = pattern.matcher(pluginDirName);
            boolean found = matcher.find();
            
            if (!found) {
                log.warn("Plugin directory name '" 
                    + pluginDirName + "' is invalid.  Expected the form: "
                    + "<ID>_<VERSION>_<HASH>");
                continue;
            }
            
            String id = matcher.group(1);
            // More than 19 digits overflow a long and throw NumberFormatException.
            Long version = Long.valueOf(matcher.group(2));
            String hash = matcher.group(3);
            
            // Keyed through getKey just like getEntry, so directories already on disk are found
            // without a new download.
            CacheEntry entry = addNewCacheEntry(id, version, hash);
            entry.setCacheBase(pluginDir);
        }
                
        if (log.isDebugEnabled()) {
            log.debug("Initializing CacheManager with the following entries: "
                    + cacheLookup);
        }
    }
    
    protected Fetcher getFetcher() {
        return fetcher;
    }

    /**
     * @throws FetcherException on failure to get the plugin hash
     */
    public CacheEntry getEntry(String id, Long version, String hash) 
            throws FetcherException {
        CacheEntry result = null;
        
        // If no hash is specified, gets it from the fetcher.
        if (hash == null) {
            // The fetcher lookup runs outside the lock, so a slow hash lookup does not block other
            // callers.
            hash = fetcher.getHash(id, version);
        }
        
        String key = getKey(id, version, hash);
        
        // The check and the add happen under one lock, so concurrent callers asking for the same
        // key get the same entry.
        synchronized (cacheLookup) {
            result = cacheLookup.get(key);
            
            if (result == null) {
                if (log.isTraceEnabled()) {
                    log.trace("Didn't find key '" + key 
                            + "' in cache.  Attempting to download.");
                }
                result = addNewCacheEntry(id, version, hash);
            }
            else {
                if (log.isTraceEnabled()) {
                    log.trace("Found CacheEntry for key '" + key 
                            + "'.  Skipping download.");
                }
            }
        }
        
        // Mark the entry as used before handing it out.
        result.lock();
        
        return result;
    }
    
    /**
     * Adds a new entry to the cache.
     * @param id the ID to use to look up the plugin
     * @param version the version to use to look up the plugin
     * @param hash the hash to use to look up the plugin
     * @return the created CacheEntry
     */
    private CacheEntry addNewCacheEntry(String id, Long version, String hash) {
        // Takes no lock itself. Callers either hold the cacheLookup lock or are still in the
        // constructor.
        CacheEntry result = new CacheEntry(this, id, version, hash);
        String key = getKey(id, version, hash);
        cacheLookup.put(key, result);
        
        return result;
    }
    
    /**
     * Shuts down the CacheManager's cleanup thread(s). Any submitted cache 
     * cleanup operations will be run, but new ones cannot be submitted. 
     */
    public void shutdown() {
        cleanupExecutor.shutdown();
    }
    
    /**
     * Waits up to 10 seconds for the CacheManager's cleanup thread(s) to exit.
     * This gives them a chance to finish cleaning everything up. If they don't
     * exit within the time limit, work may be left unfinished on disk.
     */
    public void awaitTermination() throws InterruptedException {
        // Only returns early if shutdown() was called first. Otherwise it waits the full 10
        // seconds. Its result is not checked.
        cleanupExecutor.awaitTermination(10, TimeUnit.SECONDS);
    }
    
    /**
     * Gets the plugin key used to identify CacheEntries: the plugin ID, the version
     * and the hex encoding of the first 16 bytes of the hash.
     */
    protected String getKey(String pluginId, Long pluginVersion, 
            String pluginHash) {
        // The hash's bytes, in the platform charset, are truncated or zero-padded to 16 bytes, so
        // the key suffix is always 32 hex characters. "abc" gives "616263" followed by 26 zeros.
        // Hashes sharing their first 16 bytes map to the same key.
        byte[] sub = new byte[16];
        byte[] decoded = pluginHash.getBytes();
        int minLength = Math.min(sub.length, decoded.length);
        System.arraycopy(decoded, 0, sub, 0, minLength);
        
        String subHash = String.valueOf(Hex.encodeHex(sub));
        return pluginId + "_" + pluginVersion + "_" + subHash;
    }
    
    /*========================
     * Delegated Methods
     *========================*/
    
    protected File fetch(String id, Long version, String hash) 
            throws FetcherException {
        return fetcher.fetch(id, version, hash);
    }
    
    protected void cleanup(String id, Long version, String hash) 
    throws FetcherException {
        fetcher.cleanup(id, version, hash);
    }

    public File getBaseDir() {
        return fetcher.getBaseDir();
    }

    private File[] getPluginDirs(File dir, String glob) throws IOException {
        Path dirPath = dir.toPath();

        if (!Files.isDirectory(dirPath)) {
            // A missing or non-directory base yields no entries.
            return new File[0];
        }

        // Try-with-resources closes the directory stream even if iteration throws.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dirPath, glob)) {
            List<File> result = new ArrayList<File>();

            for (Path p : stream) {
                if (Files.isDirectory(p)) {
                    result.add(p.toFile());
                }
            }

            return result.toArray(new File[0]);
        }
    }
}
