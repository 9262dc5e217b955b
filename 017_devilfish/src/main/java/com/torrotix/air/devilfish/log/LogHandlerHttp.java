package com.torrotix.air.devilfish.log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.log4j.Logger;

/**
 * Sends each log file as its own POST to the logs URL plus the encoded file name, retrying failed
 * uploads and following redirects.
 */
public class LogHandlerHttp implements LogHandlerStrategy {
    private static final Logger log = Logger.getLogger(LogHandlerHttp.class);

    public static final String LOGS_URL_PROP = "logsUrl";
    public static final String AUTH_TOKEN_HEADER_NAME_PROP = "authTokenHeader";
    public static final String AUTH_TOKEN_PROP = "authToken";

    /**
     * Number of times to try to send a log to the server
     */
    public static final int MAX_RETRIES = Integer.valueOf(System.getProperty("com.torrotix.air.devilfish.maxLogUploadAttempts", "3"));

    /**
     * Client for making HTTP post
     */
    private final HttpClient httpClient;


    public LogHandlerHttp(HttpClient httpClient) {
        if (httpClient == null) {
            throw new IllegalArgumentException("HttpClient is required");
        }
        this.httpClient = httpClient;
    }

    /**
     * Posts the logs to the server.
     * @param outFile local stdout file
     * @param errFile local stderr file
     * @param extraArgs holds the logs url, auth token header name and auth token
     */
    @Override
    @Deprecated
    public boolean postLogsToServer(File outFile, File errFile, Map<String,Object> extraArgs) {
        // Values must be Strings or absent; any other type fails the cast with ClassCastException.
        String logsUrl = (String)extraArgs.get(LOGS_URL_PROP);
        String authTokenHeader = (String)extraArgs.get(AUTH_TOKEN_HEADER_NAME_PROP);
        String authToken = (String) extraArgs.get(AUTH_TOKEN_PROP);

        return postLogsToServer(logsUrl, authTokenHeader, authToken, outFile, errFile);
    }

    @Override
    public boolean postLogsToServer(File[] files, Map<String,Object> extraArgs) {
        String logsUrl = (String)extraArgs.get(LOGS_URL_PROP);
        String authTokenHeader = (String)extraArgs.get(AUTH_TOKEN_HEADER_NAME_PROP);
        String authToken = (String) extraArgs.get(AUTH_TOKEN_PROP);

        return postLogsToServer(logsUrl, authTokenHeader, authToken, files);
    }


    /**
     * Post the log files to the server
     * @param logsUrl url for all logs for this execution
     * @param authTokenHeaderName name of the header to send the auth token with
     * @param authToken the auth token
     * @param outFile local stdout file
     * @param errFile local stderr file
     */
    @Deprecated
    public boolean postLogsToServer(String logsUrl, String authTokenHeaderName, String authToken, File outFile, File errFile) {

        // Only this entry checks the URL up front; the array form throws NullPointerException only
        // on reaching a file with content.
        if (logsUrl == null) {
            throw new NullPointerException("Logs Url is null!");
        }
        // Short-circuits: if stdout still fails after all attempts, stderr is never sent.
        return postLogFileToServer(logsUrl, authTokenHeaderName, authToken, outFile, MAX_RETRIES)
            && postLogFileToServer(logsUrl, authTokenHeaderName, authToken, errFile, MAX_RETRIES);
    }


    public boolean postLogsToServer(String logsUrl, String authTokenHeaderName, String authToken, File[] files) {
        boolean result = true;

        // Every file is attempted even after one fails; the result is false if any failed.
        for( File file : files ) {
            if( postLogFileToServer(logsUrl, authTokenHeaderName, authToken, file, MAX_RETRIES) == false ) {
                result = false;
            }
        }

        return result;
    }

    /**
     * posts log files to server, will retry specified # of times when fails
     */
    private boolean postLogFileToServer(String url, String authTokenHeaderName, String authToken, File file, int maxAttempts) {
        // Each attempt starts from the caller's URL, since the callee reassigns only its own copy.
        // A RuntimeException escapes and ends the attempts. A limit of zero or less makes no
        // request and returns false, even for an empty file.
        for (int i = 0; i < maxAttempts; i++) {
            if (postLogFileToServer(url, authTokenHeaderName, authToken, file)) {
                return true;
            }
        }
        return false;
    }

    // Returns true if the post succeeded or there was nothing to upload.
    private boolean postLogFileToServer(String url,
            String authTokenHeaderName, String authToken, File file) {

        boolean uploaded = true;
        // Null, missing or empty files count as uploaded without any request.
        if (file != null && file.exists() && file.length() > 0)
        {
            int status = 200;
            if (!url.endsWith("/")) {
                url += "/";
            }
            try {
                // Form encoding, so "my log.txt" becomes "my+log.txt".
                url += URLEncoder.encode(file.getName(), "UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                // All must support UTF-8
                throw new RuntimeException(e);
            }
            // allow 2 hops to avoid getting stuck on an infinite redirect loop
            final int MAX_REDIRECTS = 2;
            // With a limit of 2, at most two POSTs go out: the original and one redirect. If the
            // second answer is also a redirect, its 3xx status fails the upload.
            int tryCount = 0;
            try {
                // upload the content
                while (url != null && tryCount++ < MAX_REDIRECTS) {
                    HttpPost method = new HttpPost(url);
                    try {
                        log.debug("Uploading attempt " + tryCount + " of log '" + file
                                + "' to " + url);

                        // A null token is still sent whenever a header name is given.
                        if (authTokenHeaderName != null) {
                            method.addHeader(authTokenHeaderName, authToken);
                        }
                        FileEntity fileEntity = new FileEntity(file, ContentType.APPLICATION_OCTET_STREAM);
                        method.setEntity(fileEntity);

                        HttpResponse response = httpClient.execute(method);
                        status = response.getStatusLine().getStatusCode();
                        Header locationHeader = response.getFirstHeader("location");

                        // if redirect, set up to 'loop' again
                        if ((status == 301
                                || status == 302
                                || status == 307)
                                && locationHeader != null) {
                            // The Location value is resolved against the current URL, and the whole
                            // file is posted again.
                            url = method.getURI().resolve(locationHeader.getValue()).toString();
                        }
                        else {
                            // this will prevent the 'loop'
                            url = null;
                        }
                    }
                    finally {
                        // Runs even when execute throws, so the connection is released on every
                        // path.
                        method.releaseConnection();
                    }
                }

                uploaded = status >= 200 && status < 300;
                log.debug("Upload of log '" + file + "' " + (uploaded ? "succeeded" : "failed"));
            }
            catch (RuntimeException e) {
                log.error("Unable to upload logs to server at " + url + " : " + e);
                // Rethrown so it leaves the retry loop; checked exceptions below count as a failed
                // attempt instead.
                throw e;
            }
            catch (Exception e) {
                status = 500;
                log.error("Unable to upload logs to server at " + url + " : " + e, e);
                uploaded = false;
            }
            if (!uploaded) {
                log.error("Transfer of log was not successful. Server returned status '" + status + "'.");
            }
            else if (log.isDebugEnabled()) {
                log.debug("Log posted successfully");
            }
        }
        return uploaded;
    }
}
