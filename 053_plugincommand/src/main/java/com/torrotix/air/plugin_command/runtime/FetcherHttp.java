package com.torrotix.air.plugin_command.runtime;

import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder;
import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.Logger;

/**
 * Fetches Plugins over HTTP.
 *
 * @see #setHttpConnectionSettings(HttpConnectionSettings)
 */
public class FetcherHttp
extends Fetcher {
    private static final Logger logger =
        Logger.getLogger(FetcherHttp.class);

    private final static String restUrl = "/plugins/";
    private final static int MAX_DOWNLOAD_TRIES;
    static {
        String numberOfTriesProperty = "com.torrotix.air.plugin.command.runtime.FetcherHttp.numTries";
        MAX_DOWNLOAD_TRIES = Integer.getInteger(numberOfTriesProperty, 5);
    }
    private HttpConnectionSettings settings = null;
    private HttpClient httpClient = null;


    /**
     * Configure this fetcher to be able to download Plugins to storageDir
     *
     * @param storageDir the location in the filesystem that this fetcher will
     * use
     * @param client - a configured HttpClient to use
     */
    public FetcherHttp(File storageDir, HttpClient client) {
        super(storageDir);
        httpClient = client;
    }

    /**
     * Download Plugins to storageDir.
     *
     * @param storageDir the location in the filesystem that this fetcher will
     * use
     * @deprecated require an explicit HttpClient
     */
    @Deprecated
    public FetcherHttp(File storageDir) {
        super(storageDir);
    }

    /**
     * @param settings the connection settings of the remote server
     * @return the instance to be used to chain other calls
     */
    public FetcherHttp setHttpConnectionSettings(HttpConnectionSettings settings) {
        this.settings = settings;
        return this;
    }

    /**
     * @return the URL to download the zip file from
     */
    private String getFileUrl(String id, Long version) {
        return getBaseUrl(id, version) + ".zip";
    }

    /**
     * @return the URL to download the hash from.
     */
    private String getHashUrl(String id, Long version) {
        return getBaseUrl(id, version) + ".hash";
    }

    /**
     * @return a base url that is used for both zip and hash downloads.
     */
    private String getBaseUrl(String id, Long version) {
        String path = settings.getPath();

        // remove a trailing '/' from the path
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }

        return path + restUrl + id + "_" + version;
    }

    /**
     * @return the HttpClient given in the constructor, or a new one
     * configured with HttpClientBuilder.
     */
    private HttpClient getHttpClient() {
        HttpClient result = null;

        if (httpClient != null) {
            // this instance was passed in a constructor.  Use that one.
            result = httpClient;

            boolean shouldProxy = settings.shouldProxy();
            if (shouldProxy) {
                String proxyHost = settings.getProxyHost();
                int proxyPort = settings.getProxyPort();

                if (logger.isInfoEnabled()) {
                    logger.info("Connecting through proxy " + proxyHost + ":" + proxyPort);
                }

                HttpHost proxy = new HttpHost(proxyHost, proxyPort);

                result.getParams().setParameter(
                        ConnRoutePNames.DEFAULT_PROXY,
                        proxy);
            }
        } else {
            // this instance was not passed an HttpClient.  Create a new one.
            new DefaultHttpClient();

            HttpClientBuilder builder = new HttpClientBuilder();
            boolean verifyServerIdentity = Boolean.getBoolean("verify.server.identity");
            builder.setTrustAllCerts(!verifyServerIdentity);
            builder.setProxyHost(settings.getProxyHost());
            builder.setProxyPort(settings.getProxyPort());
            builder.setProxyUsername(settings.getProxyUserName());
            builder.setProxyPassword(settings.getProxyPassword());

            result = builder.buildClient();
        }

        return result;
    }

    private HttpHost createHostConfiguration() {
        HttpHost result = null;

        synchronized (settings) {
            String scheme = settings.getScheme();
            String hostName = settings.getHostName();
            int port = settings.getPort();
            result = new HttpHost(hostName, port, scheme);
            logger.info("Connecting to host: " + result.toURI());
        }

        return result;
    }

    /**
     * @return the directory on the local file system that holds the
     * extracted plugin.
     *
     * @param pluginId identifies the plugin on the remote server
     * @param version the version of the plugin that is wanted
     * @param hash must match the value from the remote server and is used to
     * name subdirectories
     */
    @Override
    protected File fetch(String pluginId, Long version, String hash)
    throws FetcherException {
        // validation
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

        // the prefix of the temporary files used for the download
        String prefix = pluginId + "_" + version.toString();

        File tmpZip = null;
        File tmpDir = null;
        // a separate directory that contains the unzipped form of tmpZip
        File resultDir = new File(storageDir, prefix + "_" + hash);

        try {
            try {
                // The created files are randomly named with .tmp as a new
                // temporary files
                tmpZip = File.createTempFile(prefix + "_", ".zip.tmp", storageDir).getAbsoluteFile();
                // another of the temporary files used for the download
                tmpDir = File.createTempFile(prefix + "_", "_tmp", storageDir).getAbsoluteFile();
                // .createTempFile makes an empty file and then this needs
                // to be deleted.  Then replaced with a directory.
                tmpDir.delete();
                tmpDir.mkdir();
            } catch(IOException e) {
                throw new FetcherException("Failed to create temporary files", e);
            }

            if (logger.isInfoEnabled()) {
                logger.info("Downloading Plugin to: " + tmpZip.getAbsolutePath());
            }

            //  Download the zip file
            String fileUrl = getFileUrl(pluginId, version);
            HttpHost host = createHostConfiguration();
            HttpGet method = new HttpGet(fileUrl);

            try {
                HttpResponse response = executeGetMethod(host, method);

                File parentDirectory = tmpZip.getCanonicalFile().getParentFile();

                if (!parentDirectory.exists() && !parentDirectory.mkdirs()) {
                    logger.error("Could not create directory " + parentDirectory.getAbsolutePath());
                }

                InputStream dataStream = response.getEntity().getContent();
                IO.copy(dataStream, tmpZip);
                dataStream.close();

                verifyDigest(tmpZip, hash);
            } catch (Exception e) {
                throw new FetcherException("Error downloading plugin from " + host.toURI() + fileUrl, e);
            } finally {
                method.releaseConnection();
            }

            try {
                // extract the zip file
                if (logger.isInfoEnabled()) {
                    logger.info("Extracting Plugin zip: " + tmpZip
                            + " to: " + tmpDir);
                }
                IO.unzip(tmpZip, tmpDir);
            } catch(IOException e) {
                throw new FetcherException("Failed to extract Plugin zip file '" + tmpZip + "'.", e);
            }

            try {
                CharsetTranscoder transcoder = new CharsetTranscoder(tmpDir);
                transcoder.transcode();
            }
            catch (IOException e) {
                throw new FetcherException("Failed to transcode a file");
            }

            try {
                // rename the directory from random name to boring name that there will be no collisions
                if (logger.isInfoEnabled()) {
                    logger.info("Finalizing Plugin directory: " + tmpDir
                            + " to: " + resultDir);
                }

                IO.move(tmpDir, resultDir);
            } catch(IOException e) {
                throw new FetcherException("Failed to finalize Plugin directory '" + tmpDir + "'.", e);
            }
        } finally {
            // Cleanup of the temporary files.
            try {
                delete(tmpZip);
            } catch(IOException e) {
                logger.error("Could not clean up failed download of " + pluginId + " to " + tmpZip, e);
            }

            try {
                delete(tmpDir);
            } catch(IOException e) {
                logger.error("Could not clean up failed extraction of " + pluginId + " to " + tmpDir, e);
            }
        }

        return resultDir;
    }

    /**
     * @return the hash value from the remote server for the id and
     * version.
     *
     * @param id identifies the plugin on the remote server
     * @param version the version of the plugin that is wanted
     *
     * @throws FetcherException If there is a problem downloading the hash file.
     */
    @Override
    protected String getHash(String id, Long version)
    throws FetcherException {
        // validation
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
        } catch (Exception e) {
            throw new FetcherException("Error downloading plugin hash from " + host.toURI() + hashUrl, e);
        } finally {
            if (method != null) {
                method.releaseConnection();
            }
        }

        if ((result == null) || (result.length() == 0)) {
            throw new FetcherException("Could not find hash for Plugin ID '"
                    + id + "' and version '" + version + "' at " + hashUrl);
        }

        logger.trace("Found hash: " + result);

        return result;
    }

    /**
     * @return the HttpResponse for the remote asset.  Up to MAX_DOWNLOAD_TRIES
     * attempts will be made to obtain the asset.
     */
    private HttpResponse executeGetMethod(HttpHost hostConfig, HttpGet method)
    throws IOException {
        HttpResponse response = null;

        int numTries = 0;
        boolean retry = true;
        while (retry) {
            try {
                numTries++;
                if (logger.isDebugEnabled()) {
                    String path = method.getURI().getPath();
                    logger.debug("Trying to get from server " + path 
                            + ". Try #:" + numTries);
                }
                response = getHttpClient().execute(hostConfig, method);
                retry = false;
            }
            catch (IOException e) {
                if (numTries >= MAX_DOWNLOAD_TRIES) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Error retrieving plugin hash.", e);
                    }
                    throw e;
                }
            }
        }

        int statusCode = response.getStatusLine().getStatusCode();
        String reason = response.getStatusLine().getReasonPhrase();

        switch (statusCode) {
        case HttpStatus.SC_OK:
            break;
        case HttpStatus.SC_UNAUTHORIZED:
            throw new IOException("Unauthorized access.");
        case HttpStatus.SC_FORBIDDEN:
            throw new RuntimeException(reason);
        case HttpStatus.SC_NOT_FOUND:
            throw new RuntimeException("404 Not Found: " + method.getURI());
        case HttpStatus.SC_INTERNAL_SERVER_ERROR:
            InputStream content = response.getEntity().getContent();
            throw new IOException(reason + ": " + IO.readText(content));
        default:
            throw new RuntimeException(reason);
        }

        return response;
    }

    /**
     * Deletes the file.
     *
     * @param f If f is null, then :nothing: will happen.
     *
     * @throws IOException If the file was not possible to delete.
     */
    private void delete(File f)
    throws IOException {
        if (f != null) {
            IO.delete(f);
        }
    }

    /**
     * Verifies the file with the digest represented by the hexDigest.
     */
    private void verifyDigest(File f, String hexDigest)
    throws IOException, FetcherException {
        // determine if the digest matches
        MessageDigest digest = IO.sha256Digester();
        IO.digest(f, digest);
        byte[] digestBytes = digest.digest();
        String digestString = toHex(digestBytes);

        if (!digestString.equalsIgnoreCase(hexDigest)) {
            throw new FetcherException("Error downloading plugin " + f
                    + " - expected digest " + hexDigest
                    + ", actual digest " + digestString);
        }

        if (logger.isInfoEnabled()) {
            logger.info("Verified hash: " + digestString + " of " + f.getAbsolutePath());
        }
    }

    private String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes){
            builder.append(String.format("%02X", b));
        }
        return builder.toString();
    }
}
