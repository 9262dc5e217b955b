package com.torrotix.air.plugin_command.runtime;

import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * CacheManager calls getHash on every getEntry, fetch only for entries without a directory, and
 * scans getBaseDir at startup.
 */
public abstract class Fetcher {

    private static final Logger logger = Logger.getLogger(Fetcher.class);

    /** Location where payload will be downloaded to */
    protected final File storageDir;

    /**
     * @param storageDir the directory to keep plugins in; the system temp dir when it does not
     * exist
     */
    protected Fetcher(File storageDir) {
        if ((storageDir != null) && storageDir.isDirectory()) {
            this.storageDir = storageDir.getAbsoluteFile();
        }
        else {
            File tmpDir = new File(System.getProperty("java.io.tmpdir"));
            logger.warn("Supplied Fetcher storage directory '" + storageDir + "' does not exist. "
                    + "Using system temp dir '" + tmpDir.getPath() + "'.");
            this.storageDir = tmpDir;
        }
    }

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
    protected File getBaseDir() {
        return storageDir;
    }

    /**
     * Removes the payload directory of the specified plugin.
     */
    protected void cleanup(String id, Long version, String hash) throws FetcherException {
        try {
            IO.delete(new File(storageDir, id + "_" + version + "_" + hash));
        }
        catch (IOException e) {
            throw new FetcherException("Could not remove Plugin " + id + "_" + version, e);
        }
    }
}
