/*
 * Fetches one published artifact archive from a build server and unpacks it into a temporary
 * directory. downloadFiles first builds the publish URL from project, schedule, version and file
 * path, each percent-encoded by sanitizePath. It then logs in with a form POST to obtain a session
 * cookie, requests the archive with that cookie and unzips the response body. Each request builds
 * its own HttpClient with the stored credentials and shuts it down in a finally block. The
 * temporary directory is created lazily on first use, kept in tempDir and reused, and deleting it
 * is left to the caller.
 */
package com.torrotix.air.plugin.command;

import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder;
import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

public class LuntbuildClient {
    final String baseUrl;
    final String user;
    final String password;
    final String project;
    final String schedule;
    final String version;
    final String filePath;
    File tempDir;
    
    String latestVersion;
    
    public LuntbuildClient(String baseUrl, String user, String password, String project, String schedule,
            String version, String filePath) throws IOException {
        if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length()-1);
        }
        this.baseUrl = baseUrl;
        this.user = user;
        this.password = password;
        this.project = project;
        this.schedule = schedule;
        this.version = version;
        this.filePath = filePath;
    }
    
    public File downloadFiles() throws IOException {
        // Java evaluates arguments left to right, so the URL is built before the login request is
        // sent.
        download(getDownloadUrl(), getCookie());
        return getTempDir();
    }
    
    private Header getCookie() throws IOException {
        String loginUrl = baseUrl + "/j_acegi_security_check.do";
        HttpClient client = getHttpClient(user, password);
        try {
            HttpPost post = new HttpPost(loginUrl);
            // The user name is sent both as a request parameter and in the form body below.
            post.getParams().setParameter("j_username", user);
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("j_username", user));
            params.add(new BasicNameValuePair("j_password", password));
            post.setEntity(new UrlEncodedFormEntity(params));
            HttpResponse response = client.execute(post);
            int code = response.getStatusLine().getStatusCode();
            // Both 200 and 302 are accepted as a successful login; any other status throws.
            if(code != 200 && code != 302) {
                throw new RuntimeException("Unable to log into Luntbuild: Received status " + code);
            }
            Header setCookie = response.getFirstHeader("Set-Cookie");
            // With no Set-Cookie header, null is returned and the download request carries no
            // session cookie.
            if (setCookie == null) {
                return null;
            }
            String value = setCookie.getValue();
            // Only the name=value part before the first ';' is kept, so "JSESSIONID=abc; Path=/"
            // becomes "JSESSIONID=abc".
            int semi = value.indexOf(';');
            return new BasicHeader("Cookie", semi >= 0 ? value.substring(0, semi) : value);
        }
        finally {
            closeClient(client);
        }
    }
    
    private File getTempDir() throws IOException {
        File result = tempDir;
        if (result == null) {
            // Each client instance gets one randomly named directory under java.io.tmpdir, and
            // later calls return the same one.
            tempDir = new File(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString());
            IO.mkdirs(tempDir);
            result = tempDir;
        }
        return result;
    }
    
    private void download(String url, Header cookie) throws IOException {
        HttpClient client = getHttpClient(user, password);
        try {
            HttpGet method = new HttpGet(url);
            method.addHeader(cookie);
            HttpResponse response = client.execute(method);
            int status = response.getStatusLine().getStatusCode();
            // Any non-200 status is reported as a missing file named by the URL.
            if (status != 200) {
                throw new FileNotFoundException(url);
            }
            // Unzipping happens inside the try, so the response stream is fully read before the
            // client is shut down.
            unzip(response.getEntity().getContent(), getTempDir());
        }
        finally {
            closeClient(client);
        }
    }
    
    private String getDownloadUrl() {
        return baseUrl + "/publish/" + encodePath(project) + "/" +
                encodePath(schedule) + "/" + encodePath(version) + "/artifacts/" + encodePath(filePath);
    }
    
    private void unzip(InputStream in, File dest) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        try {
            String destPath = dest.getCanonicalPath();
            // The trailing separator stops a sibling such as /tmp/abc-x from passing as inside
            // /tmp/abc.
            String destPrefix = destPath.endsWith(File.separator) ? destPath : destPath + File.separator;
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                File file = new File(dest, entry.getName());
                String filePath = file.getCanonicalPath();
                // An entry such as "../x" resolves outside dest and aborts extraction, leaving
                // files written so far in place.
                if (!filePath.equals(destPath) && !filePath.startsWith(destPrefix)) {
                    throw new IOException("Archive entry is outside of the target directory: " + entry.getName());
                }
                if(entry.isDirectory()) {
                    IO.mkdirs(file);
                }
                else {
                    // Parents are created here because archives may list files without their
                    // directory entries.
                    IO.mkdirs(file.getParentFile());
                    IO.copy(zin, file);
                }
                zin.closeEntry();
            }
        }
        finally {
            // Closing the zip stream also closes the HTTP response stream it wraps.
            zin.close();
        }
    }
    
    /**
     * If encoding throws for any reason, the raw path is used unencoded in the URL.
     */
    private String encodePath(String path) {
        String result = null;
        try {
            result = sanitizePath(path);
        }
        catch (Exception e) {
            result = path;
        }
        return result;
    }
    
    /**
     * Encodes the path as a URI path, escaping ':', '&' and '+' explicitly
     * since URI.toASCIIString() leaves them as they are.
     */
    private String sanitizePath(final String path) throws URISyntaxException {
        String result = "";
        String remainingPath = path;
        // The loop runs once per special character; each pass takes the earliest of ':', '&' and
        // '+', encodes the text before it and appends its escape, so "a b:c&d" gives
        // "a%20b%3Ac%26d".
        final int dirtyCount = count(path, ':') + count(path, '&') + count(path, '+');
        for (int i = 0; i < dirtyCount; i++) {
            final int nextColon = remainingPath.indexOf(':');
            final int nextAmpersand = remainingPath.indexOf('&');
            final int nextPlus = remainingPath.indexOf('+');
            // The branches are exclusive because two different characters can never share an
            // index.
            if (isIndexLeastAndValid(nextColon, nextAmpersand) && isIndexLeastAndValid(nextColon, nextPlus)) {
                result += encodeSubstring(remainingPath.substring(0, nextColon));
                result += "%3A";
                if (nextColon < remainingPath.length()) {
                    remainingPath = remainingPath.substring(nextColon + 1);
                }
                else {
                    remainingPath = "";
                }
            }
            else if (isIndexLeastAndValid(nextAmpersand, nextColon) && isIndexLeastAndValid(nextAmpersand, nextPlus)) {
                result += encodeSubstring(remainingPath.substring(0, nextAmpersand));
                result += "%26";
                if (nextAmpersand < remainingPath.length()) {
                    remainingPath = remainingPath.substring(nextAmpersand + 1);
                }
                else {
                    remainingPath = "";
                }
            }
            else if (isIndexLeastAndValid(nextPlus, nextColon) && isIndexLeastAndValid(nextPlus, nextAmpersand)) {
                result += encodeSubstring(remainingPath.substring(0, nextPlus));
                result += "%2B";
                if (nextPlus < remainingPath.length()) {
                    remainingPath = remainingPath.substring(nextPlus + 1);
                }
                else {
                    remainingPath = "";
                }
            }
        }
        // The text after the last special character, or the whole path if there is none, is
        // encoded here.
        result += encodeSubstring(remainingPath);
        return result;
    }

    /**
     * True when indexToTest was found and the other character is absent or comes later.
     */
    private boolean isIndexLeastAndValid(final int indexToTest, final int otherIndex) {
        boolean result = false;
        if (indexToTest >= 0 && (otherIndex < 0 || indexToTest < otherIndex)) {
            result = true;
        }
        return result;
    }
    
    private int count(final String fullString, final char charToCount) {
        int result = 0;
        for (final char charToTest : fullString.toCharArray()) {
            if (charToCount == charToTest) {
                result++;
            }
        }
        return result;
    }

    private String encodeSubstring(final String toEncode) throws URISyntaxException {
        // A URI with only a path component quotes illegal characters such as space, and
        // toASCIIString also turns non-ASCII characters into UTF-8 percent escapes.
        final URI subUri = new URI(null, null, toEncode, null);
        return subUri.toASCIIString();
    }
    
    public HttpClient getHttpClient(String user, String password) {
        HttpClientBuilder builder = new HttpClientBuilder();
        // Requests time out after 60000 ms, and the client is built with the given credentials.
        builder.setTimeoutMillis(60000);
        builder.setTrustAllCerts(true);
        builder.setUsername(user);
        builder.setPassword(password);
        builder.setPreemptiveAuthentication(true);
        return builder.buildClient();
    }

    public void closeClient(HttpClient client) {
        ClientConnectionManager connectionManager = client.getConnectionManager();
        // Idle connections are closed and the manager is shut down, so each client serves one
        // request and cannot be reused.
        connectionManager.closeIdleConnections(0L, TimeUnit.MILLISECONDS);
        connectionManager.shutdown();
    }
}
