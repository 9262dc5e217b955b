package com.torrotix.air.plugin_command.runtime;

import java.io.File;

/**
 * CacheManager calls getHash on every getEntry, fetch only for entries without a directory, and
 * scans getBaseDir at startup.
 */
public abstract class Fetcher {

    /* Methods */

    /**
     * Downloads the specified version of a plugin and stores it in a 
     * managed directory.
     * 
     * @return File   payload directory
     * 
     * @throws FetcherException
     */
    protected abstract File fetch(String id, 
        Long version, String hash) throws FetcherException;
    
    /**
     * Returns the hash of the specified plugin.
     */
    protected abstract String getHash(String id, Long version) 
            throws FetcherException;
    
    /**
     * Location where payload will be downloaded to
     */
    protected abstract File getBaseDir();
}
