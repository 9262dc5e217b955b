package com.torrotix.air.plugin_command.runtime;

import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder;
import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Implements the download of a Plugin by Plugin ID and hash. Connects to an 
 * AirServer and downloads the file over http(s).
 */
public class FetcherHttp extends Fetcher {
    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************

    private final static Logger logger = Logger.getLogger(FetcherHttp.class);

    /**
     * URLs take the form path + "/plugins/" + id + "_" + version. For example, path "/rest/", id
     * "p" and version 3 give "/rest/plugins/p_3.zip".
     */
    private static final String restUrl = "/plugins/";

    /**
     * Number of tries to check connection when getting file from the server.
     */
    private static final int MAX_DOWNLOAD_TRIES =
            Integer.getInteger("com.torrotix.air.plugin.command.runtime.FetcherHttp.numTries", Integer.MAX_VALUE);

    /**
     * Max period to wait between trying to download files
     */
    private static final int MAX_RETRY_WAIT_PERIOD =
            Integer.getInteger("com.torrotix.air.plugin.command.runtime.FetcherHttp.maxRetryWaitPeriod", 240000);

    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************

    private HttpConnectionSettings settings = null;

    /**
     * When set, this one client serves every request and has the proxy written into its params.
     * When null, a client is built once from the settings and reused for every request.
     */
    private HttpClient httpClient = null;

    /**
     * Client built from the settings when no client was given.
     */
    private HttpClient builtClient = null;

    /**
     * Name of a response header that must have the value "true"
     * for a response from the server to be accepted.
     */
    private String serverHeaderName = null;

    /**
     * Supplies the random part of each retry sleep, so clients do not all retry at the same
     * moment.
     */
    private Random rand = new Random();

    //**********************************************************************************************
    // CONSTRUCTORS
    //**********************************************************************************************

    public FetcherHttp(File storageDir, HttpClient client, String serverHeaderName) {
        this(storageDir, client);
        this.serverHeaderName = serverHeaderName;
    }

    public FetcherHttp(File storageDir, HttpClient client) {
        super(storageDir);

        this.httpClient = client;
    }

    @Deprecated
    public FetcherHttp(File storageDir) {
        super(storageDir);
    }

    //**********************************************************************************************
    // ACCESSORS
    //**********************************************************************************************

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
        // Drops one trailing slash so the join with "/plugins/" does not produce "//".
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }

        return path + restUrl + id + "_" + version;
    }

    private HttpClient getHttpClient() {
        HttpClient result = null;
        if (httpClient != null) {
            result = httpClient;

            // Writes the proxy onto the shared client on every call.
            boolean shouldProxy = settings.shouldProxy();

            if (shouldProxy) {
                String proxyHost = settings.getProxyHost();
                int proxyPort = settings.getProxyPort();

                logger.trace("Connecting through proxy " + proxyHost + ":" + proxyPort);

                HttpHost proxy = new HttpHost(proxyHost, proxyPort);
                result.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
            }
        }
        else if (builtClient != null) {
            result = builtClient;
        }
        else {
            result = new DefaultHttpClient();
            HttpClientBuilder builder = new HttpClientBuilder();

            // parseBoolean is true only for "true" in any case. Any other value, including a typo,
            // turns on trust-all certificates.
            boolean verifyServerIdentity =
                    Boolean.parseBoolean(System.getProperty("verify.server.identity", "true"));
            builder.setTrustAllCerts(!verifyServerIdentity);

            builder.setProxyHost(settings.getProxyHost());
            builder.setProxyPort(settings.getProxyPort());
            builder.setProxyUsername(settings.getProxyUserName());
            builder.setProxyPassword(settings.getProxyPassword());

            // Replaces the DefaultHttpClient above. Proxy settings are passed here whether or not
            // shouldProxy is set.
            builtClient = builder.buildClient();
            result = builtClient;
        }

        return result;
    }

    /**
     * Constructs a configuration to connect to AirWeb using the
     * HttpConnectionSettings given. URL format is currently fixed.
     */
    private HttpHost createHostConfiguration() {
        HttpHost result = null;
        // All three fields are read under the settings monitor, so a writer locking the same
        // object cannot leave a mixed host.
        synchronized (settings) {
            String scheme = settings.getScheme();
            String hostName = settings.getHostName();
            int port = settings.getPort();

            result = new HttpHost(hostName, port, scheme);
        }

        return result;
    }

    //**********************************************************************************************
    // PUBLIC
    //**********************************************************************************************

    /**
     * Implementation of abstract method fetch.
     * This will fetch the Plugin with pluginId and version from AirServer, verify it against
     * the given hash, and store it in a local directory named after the Plugin ID, version
     * and hash. The hash is in the directory name to make the Plugin directories unique.
     */
    @Override
    protected File fetch(String pluginId, Long version, String hash) throws FetcherException {
        // Preconditions are checked before any file is created. A null argument throws
        // NullPointerException, and missing settings throw IllegalStateException.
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

        String prefix = pluginId + "_" + version.toString();

        File tmpZip = null;
        File tmpDir = null;
        File resultDir = null;
        try {
            // With the hash in the name, different content for the same id and version gets its
            // own directory.
            resultDir = new File(storageDir, prefix + "_" + hash);

            try {
                // Temporary files go in storageDir beside resultDir, so the final move stays
                // within that directory.
                tmpZip = File.createTempFile(prefix + "_", ".zip.tmp", storageDir).getAbsoluteFile();
                // createTempFile reserves a unique name, which is then reused for a directory.
                tmpDir = File.createTempFile(prefix + "_", "_tmp", storageDir).getAbsoluteFile();
                //Turn the temporary file into an empty directory
                tmpDir.delete();
                tmpDir.mkdir();
            }
            catch (IOException e) {
                throw new FetcherException("Failed to create temporary files", e);
            }

            // download file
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

                // The digest is checked before extraction, so a zip that does not match the
                // expected hash is never unpacked.
                verifyDigest(tmpZip, hash);
            }
            catch (Exception e) {
                // Every failure, including a digest mismatch, is wrapped with the full URL.
                throw new FetcherException("Error downloading plugin from " + host.toURI() + fileUrl, e);
            }
            finally {
                // Releases the connection on both success and failure.
                method.releaseConnection();
            }

            // extract file
            try {
                logger.info("Extracting Plugin zip: " + tmpZip + " to: " + tmpDir);
                IO.unzip(tmpZip, tmpDir);
            }
            catch (IOException e) {
                throw new FetcherException("Failed to extract Plugin zip file '" + tmpZip + "'.", e);
            }

            // transcode files in new directory
            try {
                CharsetTranscoder transcoder = new CharsetTranscoder(tmpDir);

                transcoder.transcode();
            }
            catch (IOException e) {
                throw new FetcherException("Failed to transcode a file");
            }

            // finalize
            try {
                logger.info("Finalizing Plugin directory: " + tmpDir + " to: " + resultDir);
                // Reached only after download, verification, extraction and transcoding have all
                // succeeded.
                IO.move(tmpDir, resultDir);
            }
            catch (IOException e) {
                throw new FetcherException("Failed to finalize Plugin directory '" + tmpDir + "'.", e);
            }
        }
        finally {
            // Runs on success too. Cleanup errors are only logged, so they never replace the
            // result or the original exception.
            try {
                delete(tmpZip);
            }
            catch (IOException e) {
                logger.error("Could not clean up failed download of " + pluginId  + " to " + tmpZip, e);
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
     * Implementation of abstract method getHash.
     * This will return the hash of the Plugin with pluginId and version from AirServer.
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
            throw new FetcherException("Error downloading plugin hash from " + host.toURI() + hashUrl, e);
        }
        finally {
            if (method != null) {
                method.releaseConnection();
            }
        }

        // An empty response body counts as a missing hash.
        if ((result == null) || (result.length() == 0)) {
            throw new FetcherException("Could not find hash for Plugin ID '" + id + "' and version '" + version
                    + "' at " + hashUrl);
        }

        logger.trace("Found hash: " + result);

        return result;
    }

    /**
     * Given an HttpGet and the host to send it to, this will try to execute the request
     * repeatedly until the server responds successfully, or MAX_DOWNLOAD_TRIES is reached.
     *
     * Returns: the Response to the request, if successful. 
     * Throws: java.io.IOException on an error response, or if the server 
     * is unreachable for MAX_DOWNLOAD_TRIES times.
     */
    private HttpResponse executeGetMethod(HttpHost hostConfig, HttpGet method)
    throws IOException, InterruptedException {
        HttpResponse response = null;

        // If the server doesn't respond, try again in a bit.
        int numTries = 0;
        int retryWaitPeriod = 0;
        while (true) {
            try {
                numTries++;
                if (logger.isDebugEnabled()) {
                    String path = method.getURI().getPath();
                    logger.debug("Trying to get from server " + path + ". Try #:" + numTries);
                }

                try {
                    // Transport errors are retried, starting from a 5 second delay.
                    response = getHttpClient().execute(hostConfig, method);
                }
                catch (IOException e) {
                    throw new RetriableException("Error making http call", 5000, e);
                }

                //Check that the response came from an accepted server,
                //indicated by the configured response header being "true"
                if (serverHeaderName != null) {
                    Header serverContacted = response.getFirstHeader(serverHeaderName);
                    // The header must be exactly "true", case-sensitive. A missing header or any
                    // other value is retried.
                    if (serverContacted == null || !serverContacted.getValue().equals("true")) {
                        throw new RetriableException("Could not reach server to download plugin", 5000);
                    }
                }

                int statusCode = response.getStatusLine().getStatusCode();
                String reason = response.getStatusLine().getReasonPhrase();

                // check the status code
                switch (statusCode) {
                    // This break leaves only the switch. The break after it ends the retry loop.
                    case 200:
                    // Success!
                        break;
                    // Plain IOExceptions are not caught below, so these codes fail on the first
                    // attempt without retrying.
                    case 401:
                        throw new IOException("Unauthorized access.");

                    case 403:
                        throw new IOException(reason);

                    case 404:
                        throw new IOException("404 Not Found: " + method.getURI());

                    case 429:
                        // Rate limiting and unavailability start from a 60 second delay.
                        throw new RetriableException("Too Many Requests", 60000);

                    case 500:
                        InputStream content = response.getEntity().getContent();
                        throw new IOException(reason + ": " + IO.readText(content));

                    case 503:
                        throw new RetriableException("Service Unavailable", 60000);

                    default:
                    // Unexpected response
                        throw new IOException(reason);
                }

                break;
            }
            catch (RetriableException e) {
                if (response != null) {
                    EntityUtils.consumeQuietly(response.getEntity());
                    response = null;
                }
                // The default limit is Integer.MAX_VALUE, so unless the system property sets it
                // lower, retriable failures keep retrying.
                if (numTries >= MAX_DOWNLOAD_TRIES) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Error retrieving plugin hash.", e);
                    }
                    throw new IOException("Error retrieving file", e);
                }

                // The delay comes from the first retriable exception only. Later ones with other
                // delays do not reset it.
                if (retryWaitPeriod == 0) {
                    retryWaitPeriod = e.getInitialDelay();
                }

                // Wait a bit for the server to respond hopefully.
                Thread.sleep(rand.nextInt(retryWaitPeriod));
                // Each sleep is a random time below the current period, which then doubles up to
                // the cap. Starting at 5000, the periods run 5s, 10s, 20s, ... 160s, then 240s for
                // every later try.
                retryWaitPeriod = Math.min(MAX_RETRY_WAIT_PERIOD, retryWaitPeriod << 1);
            }
        }

        return response;
    }

    /**
     * Deletes a File if it is non-null. Intentionally does nothing if file is null.
     */
    private void delete(File f) throws IOException {
        if (f != null) {
            IO.delete(f);
        }
    }

    /**
     * @throws FetcherException if the digest does not match the expected digest
     * @throws IOException if the file could not be read
     */
    private void verifyDigest(File f, String hexDigest) throws IOException, FetcherException {
        // SHA-256 over the downloaded file.
        MessageDigest digest = IO.sha256Digester();
        IO.digest(f, digest);
        byte[] digestBytes = digest.digest();
        String digestString = toHex(digestBytes);
        // toHex produces upper case, and the case-insensitive check lets the expected hash be in
        // either case.
        if (!digestString.equalsIgnoreCase(hexDigest)) {
            throw new FetcherException("Error downloading plugin " + f + " - expected digest " + hexDigest
                    + ", actual digest " + digestString);
        }

        logger.info("Verified hash: " + digestString + " of " + f.getAbsolutePath());
    }

    private String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %02X writes a negative byte as unsigned, so -1 becomes "FF" and 0x0a becomes "0A".
            // SHA-256 gives 32 bytes, so 64 characters.
            sb.append(String.format("%02X", b));
        }

        return sb.toString();
    }
}
