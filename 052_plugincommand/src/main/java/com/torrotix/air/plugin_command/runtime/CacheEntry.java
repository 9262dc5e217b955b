package com.torrotix.air.plugin_command.runtime;

import java.io.File;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * There is one entry per plugin id, version and hash. The directory stays null until it is fetched
 * or set from an existing cache directory.
 */
public class CacheEntry {

    /* Instance Attributes */

    private final String id;
    
    private final Long version;
    
    private final String hash;
    
    private final CacheManager manager;
    
    /** 
     * this lock allows multiple simultaneous readers, but a single
     * writer blocks subsequent readers
     */
    private final ReentrantReadWriteLock lock
        = new ReentrantReadWriteLock();
    
    /** Location of the plugin payload */
    private File cacheDir;
    
    /* Methods */

    public CacheEntry(CacheManager manager, String id, 
            Long version, String hash) {
        
        this.manager = manager;
        this.id = id;
        this.version = version;
        this.hash = hash;
    }
    
    /**
     * @return the cacheDir of this plugin
     */
    public File getCacheBase() {
        return cacheDir;
    }

    /** 
     * Allows a new cacheDir to be assigned (WARNING: Does not move or remove the
     * old cache dir)
     * @param cacheDir
     */
    protected void setCacheBase(File cacheDir) {
        this.cacheDir = cacheDir;
    }

    /**
     * A write lock held by any thread counts. Queued threads and all read holds
     * count from any thread.
     */
    public boolean inUse() {
        return lock.getQueueLength() + lock.getReadLockCount() 
            + (lock.isWriteLocked() ? 1 : 0) > 0;
    }

    /**
     * Lock against deletion.  
     * If no cache dir is available, then this will block while the 
     * Fetcher attempts to fetch and create the payload.
     */
    protected ReentrantReadWriteLock lock() throws FetcherException {
        // The monitor lets only one thread fetch. If fetch throws, cacheDir stays null and the
        // next lock() retries the download.
        synchronized (this) {
            if (cacheDir == null) {
                //download the plugin using a write lock until payload exists
                lock.writeLock().lock();
                try {
                    cacheDir = manager.fetch(id, version, hash);
                    chmodPluginDirectory();
                }
                finally {
                    lock.writeLock().unlock();
                }
            }
        }
        //after the cache dir exists, only read locks are needed
        lock.readLock().lock();
        return lock;
    }    
    
    private void chmodPluginDirectory() {
        ShellHelper.getInstance().chmodDirectory(cacheDir, "xr");
    }
    
    /**
     * Call this once per lock(). An unmatched call throws IllegalMonitorStateException.
     */
    public ReentrantReadWriteLock unlock() {
        lock.readLock().unlock();
        return lock;
    }

    @Override
    public String toString() {
        return "CacheEntry(" + id + ", " + version + ", " + hash
                + ", " + cacheDir + ")";
    }
}
