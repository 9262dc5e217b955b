/*
 * Builds and sends one multipart HTTP POST to a fixed host. Query parameters, headers and body
 * parts are collected in insertion-ordered maps by the add methods, and execute() turns them into
 * an HttpPost whose target keeps only the path, query and fragment of the URI. A single 301, 302
 * or 307 redirect is followed by rebuilding the request from the same maps, and the final method
 * and response are wrapped in a BasicPostResponse. Each send is timed, and the headers are logged
 * with the authorization value masked.
 */
package com.torrotix.codestation2.client.http;

import com.torrotix.codestation2.client.util.Logger;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.logging.PerfLogger;
import com.torrotix.commons.util.logging.PerfLoggerFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.net.QCodec;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class BasicPostRequest implements PostRequest {

    /**
     * Shared by every instance; each send starts a timer under the name "BasicPostRequest".
     */
    public static final PerfLoggerFactory perfLog = PerfLoggerFactory.getLoggerFactory(BasicPostRequest.class);

    private final HttpHost host;

    private final URI uri;

    private final DefaultHttpClient client;

    private static URI stripSchemeAndAuthority(URI uri) {
        try {
            String path = uri.getPath();
            String query = uri.getQuery();
            String fragment = uri.getFragment();
            return new URI(null, null, path, query, fragment);
        } catch (URISyntaxException impossible) {
            throw new AssertionError("stripSchemeAndAuthority " + impossible);
        }
    }

    /**
     * Insertion order sets the query-string order; re-adding a name replaces its value but keeps
     * its first position.
     */
    private final Map<String, String> parameters = new LinkedHashMap<>();

    private final Map<String, String> headers = new LinkedHashMap<>();

    /**
     * Keyed by part name, so a second part under the same name replaces the first.
     */
    private final Map<String, ContentBody> parts = new LinkedHashMap<>();

    private final Logger log;

    protected BasicPostRequest(HttpHost host, URI uri, DefaultHttpClient client, Logger log) {
        this.host = host;
        this.uri = uri;
        this.client = client;
        this.log = log;
    }

    /**
     * A null key or value throws partway through, and the entries added before it stay.
     */
    public void addParameters(Map<String, String> parameters) {
        if (parameters == null) {
            throw new NullPointerException("parameters");
        }
        for (Map.Entry<String, ?> entry : parameters.entrySet()) {
            String name = entry.getKey();
            Object value = entry.getValue();
            addParameter(name, value);
        }
    }

    public void addParameter(String name, Object value) {
        if (name == null) {
            throw new NullPointerException("name");
        }
        if (value == null) {
            throw new NullPointerException("value");
        }
        // The value is converted with toString() when added, not when sent.
        parameters.put(name, value.toString());
    }

    public void addParameter(String name, long value) {
        addParameter(name, String.valueOf(value));
    }

    public void addParameter(String name, double value) {
        addParameter(name, String.valueOf(value));
    }

    /**
     * A null value is stored as null and later passed as is to setHeader.
     */
    public void addHeader(String name, Object value) {
        String valueStr = (value != null) ? value.toString() : null;
        headers.put(name, valueStr);
    }

    public void addHeader(String name, long value) {
        headers.put(name, String.valueOf(value));
    }

    public void addHeader(String name, double value) {
        headers.put(name, String.valueOf(value));
    }

    public void addStringMultiPart(String name, String content) {
        try {
            parts.put(name, new StringBody(content, (Charset) null));
        }
        catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void addFileMultiPart(String name, File file)
    throws FileNotFoundException {
        // Runs first, so an unusable file fails with FileNotFoundException before any name
        // handling.
        assertFile(file);
        // The round trip through ASCII changes any non-ASCII character, so a mismatch means the
        // name needs Q-encoding as UTF-8 ("=?UTF-8?Q?...?="); a plain name such as "report.txt" is
        // kept unchanged.
        String asciiName = new String(name.getBytes(IO.ascii()), IO.ascii());
        try {
            if (!StringUtils.equals(asciiName, name)) {
                asciiName = new QCodec().encode(name, "UTF-8");
            }
        }
        catch (EncoderException e) {
            throw new RuntimeException(e);
        }
        FileBody part = new FileBody(file, asciiName, "application/octet-stream", null);
        // The encoded name is used both as the part key and as the file name.
        parts.put(asciiName, part);
    }

    public BasicPostResponse execute()
    throws IOException {
        URI strippedUri = stripSchemeAndAuthority(getUri());
        HttpPost method = getPostMethod(strippedUri);
        try {
            org.apache.http.HttpResponse response = executMethod(method);
            int statusCode = response.getStatusLine().getStatusCode();
            // only support 301, 302 and 307
            if (statusCode == 301 || statusCode == 302 || statusCode == 307) {
                if (response.getFirstHeader("Location") != null) {
                    // Frees the first connection before the second request; the new request reuses
                    // the same headers, parts and parameters, which are appended after any query
                    // the Location already has.
                    method.releaseConnection();
                    String redirectLoc = response.getFirstHeader("Location").getValue();
                    // validate the redirect location
                    try {
                        URI redirectURI = new URI(redirectLoc);
                        strippedUri = stripSchemeAndAuthority(redirectURI);
                        method = getPostMethod(strippedUri);
                        response = executMethod(method);
                    }
                    catch (URISyntaxException e) {
                        // do nothing, use the original response
                        ;
                    }
                }
            }
            // Returns the method that produced the response, which is the redirected one when a
            // redirect was followed.
            return new BasicPostResponse(method, response);
        }
        catch (IOException e) {
            // Releases whichever method is current at the failure and rethrows.
            method.releaseConnection();
            throw e;
        }
    }

    /**
     * The finally block logs both outcomes, including when execute throws; a null log turns
     * logging off.
     */
    private org.apache.http.HttpResponse executMethod(HttpPost method) throws IOException {
        org.apache.http.HttpResponse response = null;
        PerfLogger perf = perfLog.start("BasicPostRequest");
        try {
            response = client.execute(host, method);
            return response;
        }
        finally {
            if (log != null) {
                // The masking works on a copy so the stored header still goes out intact on a
                // later redirect request.
                Map<String, String> logHeaders = new HashMap<>(headers);
                String csAuthHeader = logHeaders.get("Codestation-Authorization");
                // Empty values and the literal "Guest-Auth" are logged as they are; any other
                // value becomes "****".
                if (StringUtils.isNotEmpty(csAuthHeader) && !StringUtils.equals(csAuthHeader, "Guest-Auth")) {
                    logHeaders.put("Codestation-Authorization", "****");
                }
                if (response != null) {
                    StatusLine statusLine = response.getStatusLine();
                    int statusCode = statusLine.getStatusCode();
                    log.debug(perf.format(String.format("Completed Response:%s, uri:%s, headers:%s",
                            statusCode, method.getURI(), logHeaders)));
                }
                else {
                    log.debug(perf.format(String.format("Faild To Request uri:%s, headers:%s",
                            method.getURI(), logHeaders)));
                }
            }
        }
    }

    /**
     * Builds a new method and entity from the current maps on each call, which lets execute() call
     * it again for a redirect.
     */
    protected HttpPost getPostMethod(URI uri) {
        URI postURI = buildUri(uri);
        HttpPost method = new HttpPost(postURI);
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue();
            method.setHeader(name, value);
        }
        MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        for (Map.Entry<String, ContentBody> part : parts.entrySet()) {
            entity.addPart(part.getKey(), part.getValue());
        }
        method.setEntity(new FastMultipartRequestEntity(entity));
        return method;
    }

    public URI getUri() {
        return uri;
    }

    /**
     * Appends every stored parameter after any query already in the URI; a build failure is
     * rethrown unchecked.
     */
    private URI buildUri(URI uri) {
        URIBuilder uriBuilder = new URIBuilder(uri);
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            uriBuilder.addParameter(entry.getKey(), entry.getValue());
        }
        try {
            URI finalUri = uriBuilder.build();
            return finalUri;
        }
        catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * The checks run in order and only the first failing one is reported, e.g. an existing
     * directory yields "File is a directory: ..." with its absolute path.
     */
    private void assertFile(File file)
    throws FileNotFoundException {
        String msg = null;
        if (!file.exists()) {
            msg = "File does not exist: \"%s\"";
        }
        else if (file.isDirectory()) {
            msg = "File is a directory: \"%s\"";
        }
        else if (!file.isFile()) {
            msg = "File is not a normal file: \"%s\"";
        }
        else if (!file.canRead()) {
            msg = "File is not readable: \"%s\"";
        }

        if (msg != null) {
            msg = String.format(msg, file.getAbsolutePath());
            throw new FileNotFoundException(msg);
        }
    }
}
