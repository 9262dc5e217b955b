package com.torrotix.air.plugin.server;

import com.torrotix.commons.fileutils.digest.DigestUtil;
import com.torrotix.commons.util.IO;
import com.torrotix.license.License;
import com.torrotix.license.LicenseReaderImplFlatFile;
import com.torrotix.license.LicenseValidationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;

/**
 * 
 * Signature validator
 *
 * Usage
 * 	1) Create a PluginSignatureValidator
 * 	2) Call isSigned() to check if it's signed
 * 	3) Call validateSignature()
 */
public class PluginSignatureValidator {
	
	public static final String PLUGIN_SIG_FILE = "plugin.sig";

	public static final String DIGEST_ALG = "SHA-256";
    
    private final ZipFile pluginFile;
    private final String signature;

	public PluginSignatureValidator(ZipFile file) throws IOException {
		pluginFile = file;
		InputStream sigStream = getInputStream(PLUGIN_SIG_FILE);
		if (sigStream == null) {
			signature = null;
		}
		else {
			signature = IO.readText(IO.reader(sigStream));
		}
	}

	public ZipFile getPluginFile() {
		return pluginFile;
	}

	public boolean isSigned() {
		return signature != null;
	}

	public final void validateSignature() throws LicenseValidationException, GeneralSecurityException, IOException {
		ZipFile zipFile = getPluginFile();
		if (!isSigned()) {
			throw new IllegalStateException("Plugin is not signed");
		}
		
		// Create List of signed files.  
		//	This will throw if signature is invalid.
		License license = parse(signature);
		List<String> signedFiles = Arrays.asList(license.getPropertyNameArray());
		
		// Get list of given files in zip
		List<? extends ZipEntry> zipEntryList = Collections.list(zipFile.entries());
		
		// All files that are in signature should be in zip
		// Note: Plugin signature (PLUGIN_SIG_FILE) is in zipped file, but not listed in itself, meaning there is always
		// 			at least one file in zip that is not signed. 
		for (String file : license.getPropertyNameArray()) {
			if (zipFile.getEntry(file) == null) {
				throw new RuntimeException("File " + file + " is referenced by " + PLUGIN_SIG_FILE
						+ " but not present in plugin");
			}
		}

		// All files in zip should be in signature file
		if (zipEntryList.size() != signedFiles.size() + 1) {
			//	this logic collects the unsigned files for reporting
			Set<String> zippedFiles = new HashSet<String>();
			for (ZipEntry entry : zipEntryList) {
				zippedFiles.add(entry.getName());
			}
			zippedFiles.remove(PLUGIN_SIG_FILE);
			zippedFiles.removeAll(signedFiles);
			
			// Not all files that are in zip are in signature
			throw new RuntimeException("File(s) " + Arrays.toString(zippedFiles.toArray())
					+ " in plugin file is not signed by " + PLUGIN_SIG_FILE);
		}
		
		// Every file in zip file should be in signature file once 
		for (ZipEntry entry : zipEntryList) {
			String entryName = entry.getName();
			if (PLUGIN_SIG_FILE.equals(entryName)) {
				continue;
			}
			
			String[] values = license.getPropertyValueArray(entryName);
			if (values.length == 0) {
				throw new RuntimeException("File " + entryName + " in plugin is not signed by "
						+ PLUGIN_SIG_FILE);
			}
			else if (values.length > 1) {
				throw new RuntimeException(PLUGIN_SIG_FILE + " has repeated entries for "
						+ entryName);
			}
			
			String expectedDigest = values[0];
			
			String actualDigest64 = DigestUtil.getBase64Digest(getInputStream(entryName), DIGEST_ALG);
			
			String actualDigestHex = convert64ToHex(actualDigest64);
			
			if (!expectedDigest.equals(actualDigest64) && !expectedDigest.equals(actualDigestHex)) {

				throw new RuntimeException("Signature of file " + entryName + " was Hex ("
						+ actualDigestHex + ")" + " and Base64 (" + actualDigest64 + ")" + " but "
						+ PLUGIN_SIG_FILE + " lists it as " + expectedDigest);
			}
		}
	}
	
	String convert64ToHex(String base64) {
    	byte[] actualBytes = Base64.decodeBase64(base64.getBytes());
    	String actualDigestHex = new String(Hex.encodeHex(actualBytes));
		return actualDigestHex;
	}
	
	InputStream getInputStream(String entryName) throws IOException {
		ZipEntry entry = getPluginFile().getEntry(entryName);
		if (entry == null) {
			return null;
		}
		return getPluginFile().getInputStream(entry);
	}

	private License parse(String licenseStr) throws LicenseValidationException, GeneralSecurityException, IOException {
    	/* Read and parse the license */
    	InputStream fin = getResource().openStream();
    	PublicKey key;
    	try {
    		// Reproduce public key
	    	byte[] keyBytes = IO.read(fin);
	    	X509EncodedKeySpec publicSpec = new X509EncodedKeySpec(keyBytes);
			key = KeyFactory.getInstance("DSA").generatePublic(publicSpec);
    	}
    	finally {
    		IO.close(fin);
    	}
    	
		// Create key validator
		LicenseReaderImplFlatFile licenseReader = new LicenseReaderImplFlatFile(key, "SHA1withDSA");

		// Parse the signature text
		return licenseReader.readLicense(new LineNumberReader(new StringReader(licenseStr)));
	}

    private URL getResource() {
        return getClass().getClassLoader().getResource("torrotix.key");
    }
}
