package com.torrotix.air.plugin_command.runtime;

import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder2;
import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.log4j.Logger;

public class FetcherHttp extends Fetcher implements ProxyListener {
   
    private final static Logger logger = Logger.getLogger(FetcherHttp.class);
    
    private final static String restUrl = "/plugins/";
    private final static int MAX_DOWNLOAD_TRIES = Integer.getInteger("com.torrotix.air.plugin.command.runtime.FetcherHttp.numTries", Integer.MAX_VALUE);
    private final static int MAX_RETRY_WAIT_PERIOD = Integer.getInteger("com.torrotix.air.plugin.command.runtime.FetcherHttp.maxRetryWaitPeriod", 240000);
  
    private final static HttpHost PROXY_NONE = new HttpHost("PROXY_NONE");
    private final static HttpHost PROXY_UNSET = new HttpHost("PROXY_UNSET");

    private HttpConnectionSettings settings;
    private HttpClient httpClient;
    private String serverHeaderName;

    // proxy is either a valid proxy, the PROXY_NONE constant (use no proxy),
    // or the PROXY_UNSET constant (use the proxy settings inside 'settings')
    private HttpHost proxy;
    
    // randomizer for retry waiting period
    private final Random rand;

    /**
     * This Fetcher takes in an already configured HttpClient.
     * @param storageDir the directory in which to cache plugins
     * @param httpClient the client that's configured for this fetcher
     * @param serverHeaderName checks that server has the required header, if null skips verification
     */
    public FetcherHttp(File storageDir, HttpClient httpClient, String serverHeaderName) {
        this(storageDir, httpClient);
        this.serverHeaderName = serverHeaderName;
    }
    
    public FetcherHttp(File storageDir, HttpClient httpClient) {
        super(storageDir);
        this.httpClient = httpClient;
        rand = new Random();
        proxy = PROXY_UNSET;
    }
    
    /**
     * @deprecated Use the constructor requiring an HttpClient instead.
     * @param storageDir
     */
    @Deprecated
    public FetcherHttp(File storageDir) {
        super(storageDir);
        rand = new Random();
        proxy = PROXY_UNSET;
    }
    
    /**
     * Returns the current proxy to connect through.
     * @return the proxy to connect through, null if no proxy is used.
     */
    public HttpHost getProxy() {
        HttpHost proxy = getProxy0();
        if (proxy == PROXY_UNSET) {
            if (settings != null && settings.shouldProxy()) {
                return new HttpHost(settings.getProxyHost(), settings.getProxyPort());
            }
            else {
                return null;
            }
        }
        else if (proxy == PROXY_NONE) {
            return null;
        }
        else {
            return proxy;
        }
    }
    
    // helper to prevent races
    protected synchronized HttpHost getProxy0() {
        return this.proxy;
    }
    
    /**
     * Use the proxy with this host and port. 
     * Set it to null to stop use of any proxy, including a configured one.
     */
    public synchronized void setProxy(HttpHost proxy) {
        if (proxy == null) {
            this.proxy = PROXY_NONE;
        }
        else {
            this.proxy = proxy;
        }
    }
    
    /**
     * Set the connection settings to use for this fetcher.
     * @param settings the settings to use
     * @return this fetcher
     */
    public FetcherHttp setHttpConnectionSettings(HttpConnectionSettings settings) {
        this.settings = settings;
        return this;
    }
    
    private String getFileUrl(String id, Long version) {
        return getBaseUrl(id, version) + ".zip"; 
    }
    private String getHashUrl(String id, Long version) {
        return getBaseUrl(id, version) + ".hash";
    }
    
    private String getBaseUrl(String id, Long version) {        
        String path = settings.getPath();
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path + restUrl + id + "_" + version; 
    }

    private synchronized HttpClient getHttpClient() {
        if (this.httpClient != null) {
            return this.httpClient;
        }
        else {
            HttpClientBuilder2 builder = new HttpClientBuilder2();
            
            // server certificates are only verified when verify.server.identity is set
            final boolean verifyServerIdentity = Boolean.getBoolean("verify.server.identity");
            builder.setTrustAllCerts(!verifyServerIdentity);
            builder.setProxyHost(settings.getProxyHost());
            builder.setProxyPort(settings.getProxyPort());
            builder.setProxyUsername(settings.getProxyUserName());
            builder.setProxyPassword(settings.getProxyPassword());
            this.httpClient = builder.buildClient();
            return this.httpClient; 
        }
    }
    
    /**
     * Create a host based on the connection settings of this fetcher.
     * @return a configured HttpHost for use with HttpClient
     */
    private HttpHost createHostConfiguration() {
        HttpHost host;
        // lock on settings while making the host config. We don't want to use an old host name
        // or something if the settings are changing on another thread.
        synchronized (settings) {
            String scheme = settings.getScheme();
            String hostName = settings.getHostName();
            int port = settings.getPort();
            host = new HttpHost(hostName, port, scheme);
        }
        return host;
    }

    /**
     * Fetches a plugin and unzips it into a directory
     * @param pluginId the id of the plugin
     * @param version the version of the plugin
     * @param hash the hash of the plugin file
     * @return the directory for the downloaded plugin
     * @throws FetcherException if the download fails at any stage
     */
    @Override
    protected File fetch(final String pluginId, final Long version, final String hash) throws FetcherException {
        if (pluginId == null) {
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
        if (settings == null) {
            logger.error("No HttpConnectionSettings was set in the FetcherHttp.");
            throw new IllegalStateException("No HttpConnectionSettings was set in the FetcherHttp.");
        }
        
        // Final file location which will be kept in storageDir
        String prefix = pluginId + "_" + version.toString();
        File tmpZip = null;
        File tmpDir = null;
        File resultDir = new File(storageDir, prefix + "_" + hash);
        
        try {
            try {
                // create 2 temp files: 1 for the zip and 1 for the unzipped files
                // the unzipped files directory name cannot be preselected as the unzip will fail if it exists.
                tmpZip = File.createTempFile(prefix +"_", ".zip.tmp", storageDir).getAbsoluteFile();
                tmpDir = File.createTempFile(prefix +"_", "_tmp", storageDir).getAbsoluteFile();
                tmpDir.delete();
                tmpDir.mkdir();
            }
            catch (IOException e) {
                throw new FetcherException("Failed to create temporary files", e);
            }
            
            // download the plugin from the ucd server as a zip file
            logger.info("Downloading Plugin to: " + tmpZip.getAbsolutePath());
            String fileUrl = getFileUrl(pluginId, version);
            HttpHost host = createHostConfiguration();
            HttpGet method = new HttpGet(fileUrl);
            try {
                HttpResponse response = executeGetMethod(host, method);
                
                File parentDirectory = tmpZip.getCanonicalFile().getParentFile();
                if (!parentDirectory.exists()) {
                    if (!parentDirectory.mkdirs()) {
                        logger.error("Could not create directory " + parentDirectory.getAbsolutePath());
                    }
                }
                
                InputStream dataStream = response.getEntity().getContent();
                IO.copy(dataStream, tmpZip);
                dataStream.close();
                
                verifyDigest(tmpZip, hash);
            }
            catch (Exception e) {
                throw new FetcherException("Error downloading plugin from " + host.toURI() + fileUrl, e);
            }
            finally {
                method.releaseConnection();
            }
            
            // unzip the downloaded zip file
            try {
                logger.info("Extracting Plugin zip: " + tmpZip + " to: " + tmpDir);
                IO.unzip(tmpZip, tmpDir);
            }
            catch (IOException e) {
                throw new FetcherException("Failed to extract Plugin zip file '" + tmpZip + "'.", e);
            }
            
            try {
                CharsetTranscoder transcoder = new CharsetTranscoder(tmpDir);
                transcoder.transcode();
            }
            catch (IOException e) {
                throw new FetcherException("Failed to transcode a file", e);
            }
            
            // move the directory of unzipped plugin files to the final location
            try {
                logger.info("Finalizing Plugin directory: " + tmpDir + " to: " + resultDir);
                IO.move(tmpDir, resultDir);
            }
            catch (IOException e) {
                throw new FetcherException("Failed to finalize Plugin directory '" + tmpDir + "'.", e);
            }
        }
        finally {
            try {
                delete(tmpZip);
            }
            catch (IOException e) {
                logger.error("Could not clean up failed download of " + pluginId + " to " + tmpZip, e);
            }
            try {
                delete(tmpDir);
            }
            catch (IOException e) {
                logger.error("Could not clean up failed extraction of " + pluginId + " to " + tmpDir, e);
            }
        }
        
        return resultDir;
    }

    /**
     * Retrieves the hash for the plugin from the ucd server
     * @param id the id of the plugin
     * @param version the version of the plugin
     * @return the hash for the plugin
     * @throws FetcherException if failed to communicate with the ucd server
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
        if (settings == null) {
            logger.error("No HttpConnectionSettings was set in the FetcherHttp.");
            throw new IllegalStateException("No HttpConnectionSettings was set in the FetcherHttp.");
        }

        String result = null;
        String hashUrl = getHashUrl(id, version);
        HttpHost host = createHostConfiguration();
        HttpGet method = new HttpGet(hashUrl);
        try {
            HttpResponse response = executeGetMethod(host, method);
            result = IO.readText(response.getEntity().getContent());
        }
        catch (Exception e) {
            throw new FetcherException("Error downloading plugin hash from " 
                    + host.toURI() + hashUrl, e);
        }
        finally {
            method.releaseConnection();
        }
        if (result == null || result.length() == 0) {
            throw new FetcherException("Could not find hash for Plugin ID '" 
                    + id + "' and version '" + version + "' at "
                    + hashUrl);
        }
        logger.trace("Found hash: " + result);
        return result;
    }

    /**
     * Will retry the get method if specified to retry. It will wait
     * a certain amount of time for the first retry and double the wait time
     * on subsequent tries.
     * @param hostConfig the host configuration
     * @param method the http method to execute
     * @return the response from the get
     * @throws IOException if the get failed
     * @throws InterruptedException if the thread was interrupted while waiting to retry
     */
    private HttpResponse executeGetMethod(HttpHost hostConfig, HttpGet method) throws IOException, InterruptedException {
        HttpResponse response = null;
        int numTries = 0;
        int retryWaitPeriod = 0;
        boolean success = false;

        while (!success) {
            try {
                numTries++;
                if (logger.isDebugEnabled()) {
                    String path = method.getURI().getPath();
                    logger.debug("Trying to get from server " + path + ". Try #:" + numTries);
                }
                try {
                    configureProxy(method);
                    response = getHttpClient().execute(hostConfig, method);
                }
                catch (IOException e) {
                    throw new RetriableException("Error making http call", 5000, e);
                }
                
                int statusCode = response.getStatusLine().getStatusCode();
                String reason = response.getStatusLine().getReasonPhrase();

                if (statusCode != HttpStatus.SC_OK) {
                    retryIfResponseNotFromUCD(response);
                    switch (statusCode) {
                        case HttpStatus.SC_UNAUTHORIZED:
                            // credentials for http auth failed in some way
                            throw new IOException("Unauthorized access.");
                        case HttpStatus.SC_FORBIDDEN:
                            // could not authenticate through http proxy
                            throw new IOException(reason);
                        case HttpStatus.SC_NOT_FOUND:
                            throw new IOException("404 Not Found: " + method.getURI());
                        case 429: // too many requests
                            // back off and retry
                            throw new RetriableException("Too Many Requests", 60000);
                        case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                            // some server error
                            InputStream content = response.getEntity().getContent();
                            throw new IOException(reason + ": " + IO.readText(content));
                        case HttpStatus.SC_SERVICE_UNAVAILABLE:
                            // back off and retry
                            throw new RetriableException("Service Unavailable", 60000);
                        default:
                            // unknown error
                            throw new IOException(reason);
                    }
                }
                success = true;
            }
            catch (RetriableException e) {
                if (numTries >= MAX_DOWNLOAD_TRIES) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Error retrieving plugin hash.", e);
                    }
                    throw new IOException("Error retrieving file", e);
                }

                method.releaseConnection();
                if (retryWaitPeriod == 0) {
                    retryWaitPeriod = e.getInitialDelay();
                }
                Thread.sleep(rand.nextInt(retryWaitPeriod));
                // double the wait period for the next retry, up to the maximum
                retryWaitPeriod = Math.min(MAX_RETRY_WAIT_PERIOD, retryWaitPeriod << 1);
            }
        }
        return response;
    }

    /**
     * Retries the HTTP request when the responding server is not
     * a UCD Server or some other server responded. Only happens when a server
     * header name was given for header-based UCD Server verification.
     * 
     * @param response The response from the web server
     * @throws RetriableException if it was not the UCD server that responded
     */
    private void retryIfResponseNotFromUCD(HttpResponse response) throws RetriableException {
        if (serverHeaderName != null) { // serverHeaderName can be null when plugins are not verifying identity
            // Make sure the responding server is the one we care about.
            Header serverContacted = response.getFirstHeader(serverHeaderName);
            if (serverContacted == null || !serverContacted.getValue().equals("true")) {
                throw new RetriableException("Could not reach server to download plugin", 5000);
            }
        }
    }

    /**
     * Delete the given file/directory, if it is not null
     * @param f the file or directory to delete
     * @throws IOException if failed to delete all parts
     */
    private void delete(File f) throws IOException {
        if (f != null) {
            IO.delete(f);
        }
    }

    /**
     * Compare the hash of a file to an expected hash
     * @param f the file to hash
     * @param hexDigest the expected hash
     * @throws IOException if failed to open and read the file
     * @throws FetcherException if the hash does not match
     */
    private void verifyDigest(File f, String hexDigest) throws IOException, FetcherException {
        MessageDigest digest = IO.sha256Digester();
        IO.digest(f, digest);
        byte[] digestBytes = digest.digest();
        String digestString = toHex(digestBytes);
        if (!digestString.equalsIgnoreCase(hexDigest)) {
            throw new FetcherException("Error downloading plugin " + f + " - expected digest " + 
                    hexDigest + ", actual digest " + digestString);
        }
        logger.info("Verified hash: " + digestString + " of " + f.getAbsolutePath());
    }

    /**
     * Converts an array of bytes to a hex String.
     * @param bytes array of bytes to convert
     * @return a string representing the byte array
     */
    private String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
    
    private void configureProxy(HttpGet req) {
        HttpHost proxy = getProxy();
        if (proxy != null) {
            RequestConfig config = req.getConfig();
            RequestConfig.Builder configBuilder;
            if (config != null) {
                configBuilder = RequestConfig.copy(config);
            }
            else {
                configBuilder = RequestConfig.custom();
            }
            
            configBuilder.setProxy(proxy);
            req.setConfig(configBuilder.build());
            
            if (logger.isTraceEnabled()) {
                logger.trace("Connecting through proxy " + proxy.getHostName() + ":" + proxy.getPort());
            }
        }
    }
}
