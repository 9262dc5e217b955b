package com.torrotix.air.plugin_command.runtime;

import com.torrotix.commons.fileutils.digest.DigestUtil;
import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Logger;

/**
 * Utility class used to fetch Agent Plugin zip files from the local file system.
 */
public class FetcherLocal extends Fetcher {

    private static final Logger logger = Logger.getLogger(FetcherLocal.class);
    
    // Constructor ==========================================================
    
    /**
     * Constructor.
     * 
     * @param storageDir The directory to store the work on the local system.
     */
    public FetcherLocal(File storageDir) {
        // An unusable directory falls back to the system temp dir (see Fetcher).
        super(storageDir);
    }
    
    
    // Implementation of protected methods ----------------------------------------------------
    
    /**
     * Extract a locally stored Agent Plugin zip into the storage directory,
     * unless it has already been extracted.
     * 
     * @param pluginId The Plugin's id.
     * @param version The Plugin's version.
     * @param hash The hash value for the Plugin.
     * @return The directory containing the Plugin.
     * @throws FetcherException If the Plugin zip could not be found, read or extracted.
     */
    @Override
    protected File fetch(String pluginId, Long version, String hash)
            throws FetcherException {
        File result = new File(storageDir,
                pluginId + "_" + version + "_" + hash);
        
        if (!result.isDirectory()) {
            
            File pluginFile = new File(storageDir, 
                    pluginId + "_" + version + ".zip");
            if (!pluginFile.isFile()) {
                // Fall back to a hyphen-separated file name.
                pluginFile = new File(storageDir,
                        pluginId + "-" + version + ".zip");
            }
            
            if (!pluginFile.isFile()) {
                throw new FetcherException("Could not find Plugin: " + pluginFile.getPath());
            }
            if (!pluginFile.canRead()) {
                throw new FetcherException("Could not read Plugin: " + pluginFile.getPath());
            }
            try {
                IO.unzip(pluginFile, result);
            }
            catch (IOException e) {
                deleteRecursively(result);
                throw new FetcherException("Failed to extract zip");
            }
        }
        return result;
    }
    
    
    
    /**
     * @param id The id for the Package we want to get the hash file for.
     * @param version The version for the Package we want to get the hash file for.
     */
    @Override
    protected String getHash(String id, Long version) throws FetcherException {
        // Get the package zip file.
        File pluginFile = new File(storageDir,
                id + "_" + version + ".zip");
        
        // Remember the first name tried for the error message.
        String serverFileName = pluginFile.getName();
        if (! pluginFile.isFile()) {
            // Fall back to a hyphen-separated file name.
            pluginFile = new File(storageDir,
                    id + "-" + version + ".zip");
            if (! pluginFile.isFile()) {
                throw new FetcherException(
                    "Could not find Plugin in directory '" + pluginFile.getParent()
                    + "' with name '" + serverFileName
                    + "' or '" + pluginFile.getName() + "'.");
            }
        }
        if (!pluginFile.canRead()) {
            throw new FetcherException(
                    "Could not read Plugin: " + pluginFile.getPath());
        }
        
        // Get the hash for that package.
        String result = null;
        try {
            result = DigestUtil.getHexDigest(pluginFile, "SHA-256");
        }
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(
                    "Could not find algorithm 'SHA-256'.", e);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
        
        return result;
    }
    
    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}
