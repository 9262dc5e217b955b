/*
 * Computes a SHA-256 digest of a z/OS dataset's bytes and returns it as an uppercase hex string; a
 * failure while reading prints the error and exits the JVM with code 8.
 */
package com.ibm.team.enterprise.deployment.toolkit.manifest;

import com.ibm.jzos.ZFile;

import java.io.BufferedInputStream;
import java.security.MessageDigest;

import org.apache.commons.codec.binary.Hex;

public class DatasetHashCalculator{
    private static final int bufferSize = 8192;
    private static final int ERR_REC = 8;
    private static final String hashType = "SHA-256";
   	
    /**
     * <p>
     * Calculates hash value for a given dataset name using a specific algorithm type
     * </p>.
     * 
     * @param datasetName : contains name of the dataset
     * 
     */
    public String getHashValue(String datasetName) {
    	String hashStr = "";
    	BufferedInputStream buffInputStream = null;
    	try {
    		MessageDigest digester = MessageDigest.getInstance(hashType);
    		// Wrapping the name as //'name' makes it fully qualified, and rb opens it for binary
    		// reading so the bytes are hashed as stored.
    		ZFile zFile = new ZFile("//'" + datasetName + "'", "rb", 1);
    		buffInputStream = new BufferedInputStream(zFile.getInputStream());
    	
    		byte[] buffer = new byte[bufferSize];
    		int length = 0;
    		// Reads up to 8192 bytes at a time and passes only the count actually read to the
    		// digest.
    		while ((length = buffInputStream.read(buffer)) != -1) {
    			digester.update(buffer, 0, length);
    		}
    		// false selects uppercase hex; a 32-byte SHA-256 digest yields 64 characters.
    		hashStr = Hex.encodeHexString(digester.digest(), false);
    	} catch (Exception e) {
    		closeInputFile(buffInputStream);
    		e.printStackTrace();
    		System.exit(ERR_REC);
        	}
    	finally {
    		// closeInputFile skips a null stream, which covers a failure before the stream was
    		// opened.
    		closeInputFile(buffInputStream);
    	}
    	return hashStr;
    }
    
    private void closeInputFile(BufferedInputStream buffInputStream) {
    	if (buffInputStream == null) 
    		return;
	try {
    		buffInputStream.close();
    	} catch (Exception e) { e.printStackTrace();System.exit(ERR_REC); }
    }

}
