/*
 * Uploads log files and output properties to an HTTP server with POST requests. The public entry
 * points take the URL and the auth header name and value, either directly or from an argument map.
 * Each file passes through a retry loop that calls a single-attempt upload, which appends the
 * encoded file name to the URL and hands a file entity to postToServer. That method sends the
 * request, follows a limited number of redirects, and judges success by the final status code. The
 * only state is the client and optional proxy tracker fixed at construction, so calls share
 * nothing else.
 */
package com.torrotix.air.devilfish.log;

import com.torrotix.air.devilfish.apps.agentcontrol.ProxyTracker;
import com.torrotix.air.devilfish.https.PropertiesEntity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Properties;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.log4j.Logger;

public class LogHandlerHttp implements LogHandlerStrategy {

    private static final Logger log = Logger.getLogger(LogHandlerHttp.class);

    public static final String LOGS_URL_PROP = "logsUrl";
    public static final String AUTH_TOKEN_HEADER_NAME_PROP = "authTokenHeader";
    public static final String AUTH_TOKEN_PROP = "authToken";

    /**
     * Read once when the class loads, defaulting to 3; a non-numeric property fails class
     * initialisation. A value of zero or less means the retry loop never runs and every
     * non-skipped file reports failure.
     */
    public static final int MAX_RETRIES =
        Integer.valueOf(System.getProperty("com.torrotix.air.devilfish.maxLogUploadAttempts", "3"));

    /**
     * The http client.
     */
    private final HttpClient httpClient;

    /**
     * The proxy tracker.
     */
    private final ProxyTracker proxyTracker;

    /**
     * Constructor.
     * @param httpClient The http client.
     */
    public LogHandlerHttp(HttpClient httpClient) {
        this(httpClient, null);
    }

    /**
     * The proxy tracker may be null, in which case requests are sent without proxy configuration.
     */
    public LogHandlerHttp(HttpClient httpClient, ProxyTracker proxyTracker) {
        if (httpClient == null) {
            throw new IllegalArgumentException("HttpClient is required");
        }
        this.httpClient = httpClient;
        this.proxyTracker = proxyTracker;
    }

    /* (non-Javadoc)
     * @see com.torrotix.air.devilfish.log.LogHandlerStrategy#postLogsToServer(java.io.File, java.io.File, java.util.Map)
     */
    @Override
    @Deprecated
    public boolean postLogsToServer(File outFile, File errFile, Map<String, Object> extraArgs) {
        // The map values are cast to String, so a value of another type throws ClassCastException,
        // while a missing key yields null.
        final String logsUrl = (String) extraArgs.get(LogHandlerHttp.LOGS_URL_PROP);
        final String authTokenHeader = (String) extraArgs.get(LogHandlerHttp.AUTH_TOKEN_HEADER_NAME_PROP);
        final String authToken = (String) extraArgs.get(LogHandlerHttp.AUTH_TOKEN_PROP);
        return postLogsToServer(logsUrl, authTokenHeader, authToken, outFile, errFile);
    }

    @Override
    public boolean postLogsToServer(File[] files, Map<String, Object> extraArgs) {
        final String logsUrl = (String) extraArgs.get(LogHandlerHttp.LOGS_URL_PROP);
        final String authTokenHeader = (String) extraArgs.get(LogHandlerHttp.AUTH_TOKEN_HEADER_NAME_PROP);
        final String authToken = (String) extraArgs.get(LogHandlerHttp.AUTH_TOKEN_PROP);
        return postLogsToServer(logsUrl, authTokenHeader, authToken, files);
    }

    @Deprecated
    public boolean postLogsToServer(String logsUrl, String authTokenHeaderName,
            String authToken, File outFile, File errFile) {
        if (logsUrl == null) {
            throw new NullPointerException("Logs Url is null!");
        }

        // The && short-circuits, so if the out file fails after all retries the err file is never
        // attempted.
        return postLogFileToServer(logsUrl, authTokenHeaderName, authToken, outFile, MAX_RETRIES)
               && postLogFileToServer(logsUrl, authTokenHeaderName, authToken, errFile, MAX_RETRIES);
    }

    public boolean postLogsToServer(String logsUrl, String authTokenHeaderName,
            String authToken, File[] files) {
        boolean result = true;
        // Every entry is attempted even after an earlier failure, and an empty array returns true.
        // Directories and missing paths are skipped without affecting the result. Unlike the
        // deprecated overload, a null logsUrl is not checked up front.
        for (File file : files) {
            if (!file.isFile()) {
                continue;
            }

            if (!postLogFileToServer(logsUrl, authTokenHeaderName, authToken, file, MAX_RETRIES)) {
                result = false;
            }
        }

        return result;
    }

    @Override
    public boolean postOutputPropsToServer(String outputPropsUrl,
            String authTokenHeaderName, String authToken, Properties properties) {
        boolean uploaded = true;

        log.debug("Uploading output properties to " + outputPropsUrl);

        PropertiesEntity entity = new PropertiesEntity(properties);
        uploaded = postToServer(outputPropsUrl, authTokenHeaderName, authToken, entity);

        if (!uploaded) {
            log.error("Transfer of output properties to server was not successful.");
        }
        else if (log.isDebugEnabled()) {
            log.debug("Output properties posted successfully");
        }

        return uploaded;
    }

    /**
     * Posts a log file to the server, with retries.
     *
     * @param url The url.
     * @param authTokenHeaderName The auth token header name.
     * @param authToken The auth token.
     * @param file The file.
     * @param maxAttempts The maximum number of attempts to attempt to post a log file to the server
     * @return True if the operation succeeded, false otherwise.
     */
    private boolean postLogFileToServer(String url, String authTokenHeaderName,
                                        String authToken, File file, int maxAttempts) {
        // Each attempt re-enters with the caller's base url. Because Strings are immutable, the
        // file name appended inside the single attempt does not pile up across retries. Example:
        // with 3 attempts where the first two fail, the third request decides the result.
        for (int i = 0; i < maxAttempts; i++) {
            if (postLogFileToServer(url, authTokenHeaderName, authToken, file)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Posts a log file to the server.
     * @return True if the operation succeeded, false otherwise.
     */
    @SuppressWarnings("resource")
    private boolean postLogFileToServer(String url, String authTokenHeaderName,
            String authToken, File file) {
        boolean uploaded = true;
        // A null, missing or zero-length file sends no request and still counts as success.
        if (file != null && file.exists() && file.length() > 0) {
            if (!url.endsWith("/")) {
                url += "/";
            }
            try {
                url += URLEncoder.encode(file.getName(), "UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset every JVM must support, so this branch is not expected to
                // run.
                throw new RuntimeException(e);
            }

            log.debug("Uploading '" + file + "' to " + url);

            // FileEntity is repeatable, so the same entity can be sent again if postToServer
            // follows a redirect.
            FileEntity fileEntity = new FileEntity(file, ContentType.APPLICATION_OCTET_STREAM);
            uploaded = postToServer(url, authTokenHeaderName, authToken, fileEntity);

            if (!uploaded) {
                log.error("Log '" + file + "' could not be transferred to server.");
            }
            else if (log.isDebugEnabled()){
                log.debug("Log '" + file + "' posted successfully");
            }
        }
        return uploaded;
    }

    /**
     * Posts the given entity to the server.
     * Returns true if transfer to the server was successful; false, otherwise.
     * Will handle redirects, when appropriate.
     */
    private boolean postToServer(String url, String authTokenHeaderName,
            String authToken, HttpEntity entity) {
        boolean uploaded = false;
        int status = 200;
        try {
            // This bounds total requests, not redirects. With 2, the first request plus at most
            // one redirected request are sent. If the second response is also a redirect, the loop
            // ends with that 3xx status and the upload counts as failed.
            final int MAX_REDIRECTS = 2; // avoid an infinite loop of redirects
            int tryCount = 0;
            while (url != null && tryCount++ < MAX_REDIRECTS) {
                HttpPost method = new HttpPost(url);

                try {
                    log.debug("Uploading attempt " + tryCount + " to " + url);

                    // The header is added only when a name is given, so a token without a header
                    // name is never sent.
                    if (authTokenHeaderName != null) {
                        method.addHeader(authTokenHeaderName, authToken);
                    }

                    method.setEntity(entity);

                    if (proxyTracker != null) {
                        proxyTracker.configureRequest(method);
                    }
                    HttpResponse response = httpClient.execute(method);

                    status = response.getStatusLine().getStatusCode();

                    Header locationHeader = response.getFirstHeader("location");
                    if ((status == 301 || status == 302 || status == 307) && locationHeader != null)
                    {
                        url = method.getURI().resolve(locationHeader.getValue()).toString(); // redirect
                    }
                    else {
                        url = null;
                    }
                }
                finally {
                    // Releasing in finally frees the connection after each request, including when
                    // execute throws.
                    method.releaseConnection();
                }
            }

            // Only a final status from 200 through 299 counts as success.
            uploaded = status >= 200 && status < 300;
            log.debug("Upload " + (uploaded ? "succeeded" : "failed"));
        }
        catch (RuntimeException re) {
            log.error("Unable to upload to server at " + url + " : " + re);
            throw re;
        }
        catch (Exception e) {
            // The exception left no real status code, so 500 is recorded for the failure log
            // below.
            status = 500;
            log.error("Unable to upload to server at " + url + " : " + e, e);
            uploaded = false;
        }

        if (!uploaded) {
            log.error("Transfer to server was not successful. Server returned status '" + status + "'.");
        }
        return uploaded;
    }
}
