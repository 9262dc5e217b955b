package com.torrotix.air.plugin_command.runtime;

import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.https.OpenSSLProtocolSocketFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpHost;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.log4j.Logger;

/**
 *  Utility class used to fetch Agent Plugin zip files directly from the Agent Plugin server (via HTTP).
 *  
 *  These classes do not perform any interpretation or verification of the files downloaded.
 *  
 *  Typical usage:
 *  FetcherHttp fetcher = new FetcherHttp(workDir, httpClient);
 *  fetcher.setHttpConnectionSettings(connectionSettings);
 *  
 *  If the supplied storageDir is null or not a directory, the system tempdir is used instead.
 */
@SuppressWarnings("deprecation")
public class FetcherHttp extends Fetcher {
    
    private static final Logger logger = Logger.getLogger(FetcherHttp.class);
    
    private static final String restUrl = "/plugins/";
    private File storageDir = null;
    
    private HttpConnectionSettings settings = null;
    private HttpClient httpClient = null;
    
    // Constructor ==========================================================
    
    /**
     * Constructor.
     * 
     * @param storageDir The directory to store the work on the local system.
     */
    @Deprecated
    public FetcherHttp(File storageDir) {
        // Verify the directory, or log that we will use the system tempdir if that is the case.
        if ((storageDir != null) && storageDir.isDirectory()) {
            this.storageDir = storageDir.getAbsoluteFile();
        }
        else {
            String tmpDirStr = System.getProperty("java.io.tmpdir");
            File tmpDir = new File(tmpDirStr);
            logger.warn(
                    "Supplied PackageFetcher storage directory '" + storageDir+ "' does not exist. " +
                    "Using system temp dir '" + tmpDir.getPath() + "'.");
            this.storageDir = tmpDir;
        }
    }
    
    
    
    /**
     * Constructor.
     * 
     * @param storageDir The directory to store the work on the local system.
     * @param httpClient The httpClient to use in connecting to the server. 
     */
    public FetcherHttp(File storageDir, HttpClient httpClient) {
        // Verify the directory, or log that we will use the system tempdir if that is the case.
        if ((storageDir != null) && storageDir.isDirectory()) {
            this.storageDir = storageDir.getAbsoluteFile();
        }
        else {
            String tmpDirStr = System.getProperty("java.io.tmpdir");
            File tmpDir = new File(tmpDirStr);
            logger.warn(
                    "Supplied PackageFetcher storage directory '" + storageDir+ "' does not exist. " +
                    "Using system temp dir '" + tmpDir.getPath() + "'.");
            this.storageDir = tmpDir;
        }
        this.httpClient = httpClient;
    }
    
    
    
    // Public ===============================================================
    
    /**
     * Set the http properties for this Fetcher to use for its connection.
     * The client can make however many fetches are wanted, and those fetches will all be
     * directed at the configuration here.
     * 
     * Requests are generated while holding the lock on the settings object.
     * 
     * @param settings The settings.
     */
    public FetcherHttp setHttpConnectionSettings(HttpConnectionSettings settings) {
        this.settings = settings;
        return this;
    }
    
    // Private --------------------------------------------------------------
    
    /**
     * @return The URL path to fetch an Agent Plugin zip file from.
     */
    private String getFileUrl(String id, Long version) {
        return getBaseUrl(id, version) + ".zip";
    }
    
    
    
    /**
     * @return The URL path to fetch an Agent Plugin hash file from.
     */
    private String getHashUrl(String id, Long version) {
        return getBaseUrl(id, version) + ".hash";
    }
    
    
    
    /**
     * @return The base URL path for an Agent Plugin's file(s).
     */
    private String getBaseUrl(String id, Long version) {
        return (restUrl + id + "_" + version);
    }
    
    
    
    /**
     * @return The http client to use in reaching out to the server.
     */
    private HttpClient getHttpClient() {
        HttpClient result = null;
        
        if (httpClient != null) {
            result = httpClient;
        }
        else {
            result = new HttpClient();
        }
        
        return result;
    }
    
    
    
    /**
     * Construct a HostConfiguration based on the supplied HttpConnectionSettings.
     * 
     * @param settings The HttpConnectionSettings
     * @return The new HostConfiguration.
     */
    private HostConfiguration createHostConfiguration(HttpConnectionSettings settings) {
        HostConfiguration hostConfig = new HostConfiguration();
        
        // Register the OpenSSL socket factory for https.
        ProtocolSocketFactory socketFactory = new OpenSSLProtocolSocketFactory();
        Protocol https = new Protocol("https", socketFactory, 443);
        Protocol.registerProtocol("https", https);
        
        String scheme = settings.getScheme();
        String hostName = settings.getHostName();
        int port = settings.getPort();
        
        Protocol protocol = Protocol.getProtocol(scheme);
        if (protocol == null) {
            throw new IllegalArgumentException("scheme is not recognized: " + scheme);
        }
        if (port == -1) {
            port = protocol.getDefaultPort();
        }
        HttpHost host = new HttpHost(hostName, port, protocol);
        
        logger.info("Connecting to host: " + host.toURI());
        hostConfig.setHost(host);
        
        boolean shouldProxy = settings.shouldProxy();
        if (shouldProxy) {
            String proxyHost = settings.getProxyHost();
            int proxyPort = settings.getProxyPort();
            logger.info("Connecting through proxy " + proxyHost + ":" + proxyPort);
            hostConfig.setProxy(proxyHost, proxyPort);
        }
        
        return hostConfig;
    }
    
    
    
    /**
     * Creates credentials for a proxy server, if they are present in the provided settings.
     * 
     * @param settings The settings, which may or may not contain credentials for the proxy server.
     * @return The proxy credentials that were in the provided settings, if there were any.
     * Null, otherwise.
     */
    protected UsernamePasswordCredentials createProxyCredentials(HttpConnectionSettings settings) {
        UsernamePasswordCredentials result = null;
        
        String proxyUname = settings.getProxyUserName();
        String proxyPass = settings.getProxyPassword();
        if (proxyUname != null) {
            result = new UsernamePasswordCredentials(proxyUname, proxyPass);
        }
        
        return result;
    }
    
    
    
    // Implementation of Fetcher ----------------------------------------------------
    
    /**
     * Download an Agent Plugin zip from the server and extract it
     * into the storage directory.
     * 
     * @param agentPluginId The Plugin's id.
     * @param version The Plugin's version.
     * @param hash The hash value for the Plugin.
     * @return The directory containing the Plugin.
     * @throws FetcherException If the Plugin could not be downloaded or extracted.
     */
    @Override
    protected File fetch(String agentPluginId, Long version, String hash)
            throws FetcherException {
        if (agentPluginId == null) {
            logger.error("No pluginId was given to fetch().");
            throw new NullPointerException("No pluginId was given to fetch().");
        }
        if (version == null) {
            logger.error("No version was given to fetch().");
            throw new NullPointerException("No version was given to fetch().");
        }
        if (hash == null) {
            logger.error("No hash was given to fetch().");
            throw new NullPointerException("No hash was given to fetch().");
        }
        if (this.settings == null) {
            logger.error("No HttpConnectionSettings was set in the FetcherHttp.");
            throw new IllegalStateException("No HttpConnectionSettings was set in the FetcherHttp.");
        }
        
        String fileName = agentPluginId + "_" + version.toString() + ".zip";
        File targetFile = new File(storageDir, fileName);
        logger.info("Downloading Plugin to: " + targetFile.getAbsolutePath());
        
        String fileUrl = getFileUrl(agentPluginId, version);
        
        try {
            GetMethod method = null;
            synchronized(this.settings) {
                method = generateGet(fileUrl);
            }
            
            try {
                // ensure the directory exists
                File parentDirectory = targetFile.getCanonicalFile().getParentFile();
                if (!parentDirectory.exists() && !parentDirectory.mkdirs()) {
                    logger.error("Could not create directory " + parentDirectory.getAbsolutePath());
                }
                
                InputStream dataStream = method.getResponseBodyAsStream();
                IO.copy(dataStream, targetFile);
                dataStream.close();
            }
            finally {
                method.releaseConnection();
            }
        }
        catch (Exception e) {
            throw new FetcherException(e.getMessage(), e);
        }
        
        File result = new File(storageDir,
                agentPluginId + "_" + version + "_" + hash);
        
        try {
            IO.unzip(targetFile, result);
            
            // cleanup the zip file
            IO.delete(targetFile);
        }
        catch (IOException e) {
            throw new FetcherException("Failed to extract Plugin zip file '" + targetFile + "'.", e);
        }
        
        return result;
    }
    
    
    
    /**
     * @param id The id for the Package we want to get the hash file for.
     * @param version The version for the Package we want to get the hash file for.
     */
    @Override
    protected String getHash(String id, Long version) throws FetcherException {
        if (id == null) {
            logger.error("No id was given to getHash().");
            throw new NullPointerException("No id was given to getHash().");
        }
        if (version == null) {
            logger.error("No version was given to getHash().");
            throw new NullPointerException("No version was given to getHash().");
        }
        if (this.settings == null) {
            logger.error("No HttpConnectionSettings was set in the FetcherHttp.");
            throw new IllegalStateException("No HttpConnectionSettings was set in the FetcherHttp.");
        }
        String result = null;
        
        String hashUrl = getHashUrl(id, version);
        GetMethod method = null;

        try {
            synchronized(settings) {
                method = generateGet(hashUrl);
            }
            
            try {
                result = method.getResponseBodyAsString();
            }
            finally {
                method.releaseConnection();
            }
        }
        catch (Exception e) {
            throw new FetcherException(e);
        }
        finally {
            if (method != null) {
                method.releaseConnection();
            }
        }
        if ((result == null) || (0 == result.length())) {
            throw new FetcherException("Could not find hash for Plugin ID '" + id + "' and version '" + version + "'.");
        }
        logger.trace("Found hash: " + result);
        return result;
    }
    
    
    
    /**
     * Generate a GET request to the supplied URL.
     * If the response is 200, then the method with the associated stream is returned.
     * Otherwise, some exception is thrown.
     * 
     * @param url The URL.
     * @return The HTTP method.
     */
    private GetMethod generateGet(String url)
            throws HttpException, IOException {
        HostConfiguration hostConfig = createHostConfiguration(settings);
        GetMethod method = new GetMethod(url);
        
        HttpState state = new org.apache.commons.httpclient.HttpState();
        
        UsernamePasswordCredentials proxyCreds = createProxyCredentials(settings);
        if (proxyCreds != null) {
            state.setProxyCredentials(AuthScope.ANY, proxyCreds);
        }
        
        int statusCode = getHttpClient().executeMethod(hostConfig, method, state);
        String reason = method.getStatusText();
        
        try {
            switch (statusCode) {
                case HttpStatus.SC_OK:
                    return method;
                case HttpStatus.SC_UNAUTHORIZED:
                    throw new IOException("Unauthorized access.");
                case HttpStatus.SC_FORBIDDEN:
                    throw new RuntimeException(reason);
                case HttpStatus.SC_NOT_FOUND:
                    throw new RuntimeException("404 Not Found: "
                            + method.getURI());
                case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                    throw new IOException(reason + ": " + method.getResponseBodyAsString());
                default:
                    throw new RuntimeException(reason);
            }
        }
        finally {
            if (statusCode != HttpStatus.SC_OK) {
                method.releaseConnection();
            }
        }
    }
    
    
    @Override
    protected File getBaseDir() {
        return storageDir;
    }
}
