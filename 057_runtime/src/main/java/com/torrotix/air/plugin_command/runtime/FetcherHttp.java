package com.torrotix.air.plugin_command.runtime;

import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder;
import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.Logger;

/**
 * Uses a HttpClient object to go and fetch the plugin zip and hash from some
 * HTTP location. Assumes the existence of the following URL structure:
 * <host>/<path>/plugins/<pluginid>_<pluginversion>.zip - the zipped contents of the plugin.
 * <host>/<path>/plugins/<pluginid>_<pluginversion>.hash - the hash of the plugin.
 *
 * All the settings must be configured once before.
 */
public class FetcherHttp extends Fetcher {

    /**
     * Logger.
     */
    private static final Logger logger =
        Logger.getLogger(FetcherHttp.class);


    // --------------------------------------------------------------------------
    // Constants.
    // --------------------------------------------------------------------------

    /**
     * Part of the URL to the server where the plugin files are located.
     */
    private static final String restUrl = "/plugins/";


    // --------------------------------------------------------------------------
    // Instance data.
    // --------------------------------------------------------------------------

    /**
     * The HTTP settings to use.
     */
    private HttpConnectionSettings settings = null;

    /**
     * A HTTP client to use.
     */
    private HttpClient httpClient = null;

    /**
     * The HTTP client built from the settings when none was provided.
     */
    private HttpClient internalClient = null;


    // --------------------------------------------------------------------------
    // FetcherHttp.
    // --------------------------------------------------------------------------

    public FetcherHttp(File storageDir, HttpClient httpClient) {
        super(storageDir);
        this.httpClient = httpClient;
    }

    /**
     * Constructor for FetcherHttp.
     * @param storageDir The directory in which to store the fetched plugin files.
     */
    @Deprecated public FetcherHttp(File storageDir) {
        super(storageDir);
    }

    /**
     * Setter method for the HttpConnectionSettings to use in this Fetcher.
     */
    public FetcherHttp setHttpConnectionSettings(
            HttpConnectionSettings settings) {
        this.settings = settings;
        return this;
    }


    // --------------------------------------------------------------------------
    // FetcherHttp -- Private methods.
    // --------------------------------------------------------------------------
    /**
     * Gets the URL of the plugin file based on the plugin id and version.
     * @param id The DataService/API id of the plugin.
     * @param version The DataService/API version of the plugin.
     * @return The URL (relative to the server address) of the plugin file.
     */
    private String getFileUrl(String id, Long version) {
        return getBaseUrl(id, version) + ".zip";
    }


    /**
     * Gets the URL of a Plugin hash based on the plugin id and version.
     * @param id The DataService/API id of the plugin.
     * @param version The DataService/API version of the plugin.
     * @return The URL (relative to the server address) of the hash file.
     */
    private String getHashUrl(String id, Long version) {
        return getBaseUrl(id, version) + ".hash";
    }


    /**
     * Gets the base url of the plugin files based on the plugin id and version.
     * @param id The DataService/API id of the plugin.
     * @param version The DataSErvice/API version of the plugin.
     * @return The URL (relative to the server address) of the plugin file.
     */
    private String getBaseUrl(String id, Long version) {
        String path = settings.getPath();
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }

        return path
                + restUrl
                + id
                + "_"
                + version;
    }


    /**
     * Method to get and configure (if necessary) the HTTP client.
     * @return The HTTP client object.
     */
    private HttpClient getHttpClient() {
        HttpClient result = null;
        if (this.httpClient != null) {
            result = this.httpClient;
            /*
             * If proxying is enabled, set the proxy host and port as the
             * default route on the provided client.
             */
            boolean shouldProxy = settings.shouldProxy();
            if (shouldProxy) {
                String proxyHost = settings.getProxyHost();
                int proxyPort = settings.getProxyPort();

                logger.info("Connecting through proxy "
                                 + proxyHost
                                 + ":"
                                 + proxyPort);

                HttpHost proxy = new HttpHost(proxyHost, proxyPort);
                result.getParams().setParameter(
                        ConnRoutePNames.DEFAULT_PROXY, proxy);

            }

        }
        else {
            // use internal client if not provided an external on inititalization
            synchronized (this) {
                if (internalClient == null) {
            DefaultHttpClient client1 = new DefaultHttpClient();
            HttpClientBuilder clientBuilder = new HttpClientBuilder();
            clientBuilder.setTrustAllCerts(false);
            clientBuilder.setProxyHost(settings.getProxyHost());
            clientBuilder.setProxyPort(settings.getProxyPort());
            clientBuilder.setProxyUsername(settings.getProxyUserName());
            clientBuilder.setProxyPassword(settings.getProxyPassword());
                    internalClient = clientBuilder.buildClient();
                }
                result = internalClient;
            }
        }

        return result;
    }

    /**
     * Method to create a HTTPHost object based on a host name, port, & scheme.
     * If the host name, port, or scheme settings change, those changes in the
     * configuration will be reflected in this object.
     * @return The HTTPHost object configured with the current settings.
     */
    private HttpHost createHostConfiguration() {
        HttpHost result = null;
        synchronized (settings) {
            String scheme   = settings.getScheme();

            String hostName = settings.getHostName();
            int port        = settings.getPort();

            result = new HttpHost(hostName, port, scheme);

            logger.info("Connecting to host: " + result.toURI());
        }

        return result;
    }


    // --------------------------------------------------------------------------
    // FetcherHttp -- Overridden methods from Fetcher.
    // --------------------------------------------------------------------------

    /**
     * @see Fetcher.
     */
    @Override
    protected File fetch(String pluginId, Long version, String hash)
        throws FetcherException {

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
        if (this.settings == null) {
            logger.error("No HttpConnectionSettings was set in the FetcherHttp.");
            throw new IllegalStateException(
                    "No HttpConnectionSettings was set in the FetcherHttp.");
        }

        String fileName = pluginId + "_" + version.toString() + ".zip";
        File targetFile = new File(storageDir, fileName);

        logger.info("Downloading Plugin to: " + targetFile.getAbsolutePath());

        // Get the pluginFileUrl with the plugin id and version.
        String fileUrl = getFileUrl(pluginId, version);

        HttpHost hostConfig = createHostConfiguration();

        // Actually execute the GET method.
        HttpGet getMethod = new HttpGet(fileUrl);
        try {
            // Executing GET method.
            HttpResponse response = executeGetMethod(hostConfig, getMethod);

            // Make sure destination directory exists.
            File parentDir = targetFile.getCanonicalFile().getParentFile();
            if (!parentDir.exists()) {
                if (!parentDir.mkdirs()) {
                    logger.error("Could not create directory "
                            + parentDir.getAbsolutePath());
                }
            }

            // Write data to destination file.
            InputStream inStream =
                response.getEntity().getContent();
            IO.copy(inStream, targetFile);
            inStream.close();
        }
        catch (Exception e) {
            throw new FetcherException("Error downloading plugin from "
                        + hostConfig.toURI() + fileUrl, e);
        }
        finally {
            // Release connection back to pool.
            getMethod.releaseConnection();
        }

        // Extract the zip into the plugin install directory.
        File pluginInstallDir = new File(storageDir, pluginId + "_" + version + "_" + hash);
        try {
            IO.unzip(targetFile, pluginInstallDir);
            IO.delete(targetFile);
        }
        catch (IOException e) {
            throw new FetcherException("Failed to extract Plugin zip file '"
                    + targetFile + "'.", e);
        }

        // automatic transcoding for installed plugins
        try {
            new CharsetTranscoder(pluginInstallDir).transcode();
        }
        catch (IOException e) {
            throw new FetcherException("Failed to transcode a file", e);
        }

        return pluginInstallDir;
    }


    /**
     * @see Fetcher.
     */
    @Override
    protected String getHash(String id, Long version)
            throws FetcherException {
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
            throw new IllegalStateException(
                    "No HttpConnectionSettings was set in the FetcherHttp.");
        }


        String result = null;

        // Get the hashUrl with the plugin id and version.
        String hashUrl = getHashUrl(id, version);

        HttpHost httpHost = createHostConfiguration();
        HttpGet getMethod = new HttpGet(hashUrl);
        try {
            // Executing GET method.
            HttpResponse response = executeGetMethod(httpHost, getMethod);

            // Read data from response body.
            InputStream inStream = response.getEntity().getContent();
            result = IO.readText(inStream);
        }
        catch (Exception e) {
            throw new FetcherException("Error downloading plugin hash from "
                    + httpHost.toURI() + hashUrl, e);
        }
        finally {
            // Release connection back to pool.
            if (getMethod != null) {
                getMethod.releaseConnection();
            }
        }

        if (result == null || result.length() == 0) {
            throw new FetcherException("Could not find hash for Plugin ID '"
                    + id + "' and version '" + version + "' at " + hashUrl);
        }
        else {
            logger.trace("Found hash: " + result);
        }

        return result;
    }


    private HttpResponse executeGetMethod(HttpHost hostConfig, HttpGet getMethod)
            throws IOException {

        HttpClient client = getHttpClient();
        HttpResponse result = null;
        // Executing GET method.
        result = client.execute(hostConfig, getMethod);

        int statusCode = result.getStatusLine().getStatusCode();
        String reason = result.getStatusLine().getReasonPhrase();

        switch (statusCode) {
            case HttpStatus.SC_OK:
                // Actual result.
                break;

            case HttpStatus.SC_UNAUTHORIZED:
                throw new IOException("Unauthorized access.");

            case HttpStatus.SC_NOT_FOUND:
                // Throw appropriate exception.
                throw new RuntimeException("404 Not Found: " + getMethod.getURI());

            case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                // Read the error from the response body.
                InputStream inStream = result.getEntity().getContent();
                String responseBody = IO.readText(inStream);
                throw new IOException(reason + ": " + responseBody);

            default:
                // Throw appropriate exception.
                throw new RuntimeException(reason);
        }

        return result;
    }

}
