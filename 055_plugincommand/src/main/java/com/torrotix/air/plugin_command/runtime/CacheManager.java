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
 * Manages the plugin cache entries used by the tasks. Use <code>CacheManager</code> to obtain one or more
 * {@link CacheEntry} objects. A <code>CacheEntry</code> is locked before it is handed out.
 * <p>
 * The keys used to represent each <code>CacheEntry</code> are in the form:
 * &lt;pluginId&gt;_&lt;pluginVersion&gt;_&lt;hex of the first 16 bytes of the hash&gt;
 * <p>
 * <code>CacheManager</code> will initialize its state by scanning the directories located in the fetcher's base
 * directory and constructing and storing the corresponding {@link CacheEntry}s in memory. When an entry is requested,
 * but missing from its memory state, the CacheManager will build a new CacheEntry.
 * 
 */
public class CacheManager {
    private final static Logger log = Logger.getLogger(CacheManager.class);

    /**
     * Lookup table of keys to CacheEntries.
     */
    private final Map<String, CacheEntry> cacheLookup =
            new HashMap<String, CacheEntry>();

    /**
     * The object responsible for fetching the cache entries.
     */
    private final Fetcher fetcher;

    /**
     * Single thread; awaitTermination waits at most 10 seconds.
     */
    private final ExecutorService cleanupExecutor =
            Executors.newSingleThreadExecutor();

    /**
     * Construct a CacheManager using the supplied fetcher. The cache will be considered to live
     * in the directory returned by <code>fetcher.getBaseDir()</code>
     * <p>
     * This constructor will take care of populating the CacheManager with all the data that is already in the
     * <code>fetcher.getBaseDir()</code>. This will take care of creating and parsing all of the <code>CacheEntry</code>
     * objects for the data that is already in the baseDir.
     * 
     * @param fetcher
     *            The fetcher to use
     */
    public CacheManager(Fetcher fetcher) {
        Check.nonNull(fetcher, "fetcher was null");

        this.fetcher = fetcher;

        File baseDir = this.fetcher.getBaseDir();
        if (!baseDir.isDirectory()) {
            if (log.isDebugEnabled()) {
                log.debug("Plugin base directory doesn't exist.  Creating it: " + baseDir.getPath());
            }
            // The result of mkdirs is not checked; a base directory that can't be created just
            // yields no entries below.
            baseDir.mkdirs();
        }

        // initialize the cache with all the entries.
        File[] pluginDirs = Utils.directoryNameFilter(baseDir, "*_*_*");
        for (File pluginDir : pluginDirs) {
            String pluginDirName = pluginDir.getName();
            if (log.isTraceEnabled()) {
                log.trace("Found plugin directory name: " + pluginDirName);
            }
            // ID has no underscore, version is digits only, and the hash takes the rest. Example:
            // "myPlugin_3_23b093089a". A version too large for a long makes Long.valueOf throw
            // NumberFormatException.
            Pattern pattern = Pattern.compile("([^_]+)_([\\d]+)_(.+)");
            Matcher matcher = pattern.matcher(pluginDirName);
            if (matcher.find()) {
                String id = matcher.group(1);
                Long version = Long.valueOf(matcher.group(2));
                String hash = matcher.group(3);
                CacheEntry entry = addNewCacheEntry(id, version, hash);
                entry.setCacheBase(pluginDir);
            }
            else {
                // Any directory matching "*_*_*" but not this pattern makes construction fail.
                throw new IllegalArgumentException("Plugin directory name '" + pluginDirName + "' is invalid.  "
                        + "Expected the form: <ID>_<VERSION>_<HASH>");
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Initializing CacheManager with the following entries: " + cacheLookup);
        }
    }

    /**
     * Protected access to the fetcher.
     * 
     * @return the fetcher
     */
    protected Fetcher getFetcher() {
        return fetcher;
    }

    /**
     * Return the locked <code>CacheEntry</code> object matching the inputs, creating it if it is not cached yet.
     * The caller is expected to have only one <code>CacheEntry</code> object per set of inputs.
     * 
     * @param id
     * @param version
     * @param hash
     *            pass <tt>null</tt> to look up the hash through the fetcher
     * @return the <code>CacheEntry</code> object matching the inputs
     * @throws FetcherException
     *             can't find the requested cache entry.
     */
    public CacheEntry getEntry(String id, Long version, String hash) throws FetcherException {
        CacheEntry result = null;

        // get the hash from the fetcher if not supplied
        if (hash == null) {
            // Done before taking the lock, so a slow fetcher lookup doesn't block other callers.
            hash = fetcher.getHash(id, version);
        }

        String key = getKey(id, version, hash);
        // Lookup and insert happen under one lock, so concurrent callers with the same inputs get
        // the same CacheEntry.
        synchronized (cacheLookup) {
            result = cacheLookup.get(key);
            if (result == null) {
                if (log.isTraceEnabled()) {
                    log.trace("Didn't find key '" + key + "' in cache.  Attempting to download.");
                }
                result = addNewCacheEntry(id, version, hash);
            }
            else {
                if (log.isTraceEnabled()) {
                    log.trace("Found CacheEntry for key '" + key + "'.  Skipping download.");
                }
            }
        }
        // Called after leaving the cacheLookup monitor, so the map isn't held while the entry is
        // being locked.
        result.lock();

        return result;
    }

    /**
     * Adds a new <code>CacheEntry</code> to the cache manager, and returns it.
     * 
     * @param id
     *            Example: myPlugin
     * @param version
     *            Example: 3
     * @param hash
     *            Example: 23b093089a
     * @return The new <code>CacheEntry</code>
     */
    private CacheEntry addNewCacheEntry(String id, Long version, String hash) {
        // Replaces any entry with the same key; not synchronized itself, so callers either hold
        // cacheLookup or run in the constructor.
        CacheEntry result = new CacheEntry(this, id, version, hash);
        String key = getKey(id, version, hash);
        cacheLookup.put(key, result);
        return result;
    }

    public void shutdown() {
        cleanupExecutor.shutdown();
    }

    public void awaitTermination() throws InterruptedException {
        cleanupExecutor.awaitTermination(10, TimeUnit.SECONDS);
    }

    /**
     * Helper method to return the key to be used to lookup the CacheEntry based on the inputs.
     * 
     * @param pluginId
     *            Example: myPlugin
     * @param pluginVersion
     *            Example: 3
     * @param pluginHash
     *            Example: 23b093089a
     * 
     * @return A <code>String</code> that can be used as a key in the <code>cacheLookup</code>
     */
    protected String getKey(String pluginId, Long pluginVersion, String pluginHash) {
        // Hex-encodes the characters of the hash, not their decoded value, taking the first 16
        // bytes and zero-padding shorter ones, so the suffix is always 32 hex digits. Example:
        // "23b093089a" gives "32336230393330383961" followed by twelve zeros. Hashes sharing their
        // first 16 bytes map to the same key.
        byte[] sub = new byte[16];
        byte[] decoded = pluginHash.getBytes();
        int minLength = Math.min(sub.length, decoded.length);
        System.arraycopy(decoded, 0, sub, 0, minLength);
        String subHash = String.valueOf(Hex.encodeHex(sub));

        String key = pluginId + "_" + pluginVersion + "_" + subHash;
        return key;
    }

    protected File fetch(String id, Long version, String hash) throws FetcherException {
        return fetcher.fetch(id, version, hash);
    }

    protected void cleanup(String id, Long version, String hash) throws FetcherException {
        fetcher.cleanup(id, version, hash);
    }

    /**
     * The base directory where the <code>CacheEntries</code> exist.
     * 
     * @return the baseDir of the fetcher instance
     */
    public File getBaseDir() {
        return fetcher.getBaseDir();
    }

}
