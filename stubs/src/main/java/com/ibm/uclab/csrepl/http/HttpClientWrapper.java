// Stand-in for the artifact-store library com.ibm.uclab.csrepl (not available): the HTTP client the codestation clients and connectors share.
package com.ibm.uclab.csrepl.http;

import com.ibm.uclab.csrepl.exceptions.AuthenticationException;
import com.ibm.uclab.csrepl.exceptions.AuthorizationException;
import com.ibm.uclab.csrepl.exceptions.ServerFailedException;
import com.ibm.uclab.csrepl.exceptions.ServerUnavailableException;
import com.ibm.uclab.csrepl.exceptions.UpstreamServerFailedException;
import com.torrotix.commons.httpcomponentsutil.HttpClientPackage;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * Runs GET requests with the package's client, each in the context the provider gives (if any),
 * and turns error statuses into the library's exceptions: 401 AuthenticationException, 403
 * AuthorizationException, 404 FileNotFoundException, 502 UpstreamServerFailedException, 503 and
 * unreachable servers ServerUnavailableException, any other ServerFailedException.
 */
public class HttpClientWrapper implements Closeable {
    private final HttpClientPackage pkg;
    private final HttpContextProvider contextProvider;
    private volatile RequestConfig config;

    public HttpClientWrapper(HttpClientPackage pkg) {
        this(pkg, null);
    }

    public HttpClientWrapper(HttpClientPackage pkg, HttpContextProvider contextProvider) {
        this.pkg = pkg;
        this.contextProvider = contextProvider;
        this.config = pkg.getRequestConfig();
    }

    /**
     * @param connectMillis connect timeout
     * @param socketMillis read timeout (negative: none)
     */
    public void setTimeout(int connectMillis, int socketMillis) {
        config = RequestConfig.copy(pkg.getRequestConfig()).setConnectTimeout(connectMillis)
                .setSocketTimeout(socketMillis).build();
    }

    /**
     * @return the response of a 2xx status; the caller closes it
     */
    public CloseableHttpResponse get(String url, Header... headers) throws IOException {
        HttpGet get = new HttpGet(url);
        get.setConfig(config);
        for (Header h : headers) {
            get.addHeader(h);
        }
        CloseableHttpResponse response;
        try {
            response = pkg.getClient().execute(get, contextProvider == null ? null : contextProvider.getHttpContext());
        }
        catch (IOException e) {
            throw new ServerUnavailableException("GET " + url + ": " + e, e);
        }
        int status = response.getStatusLine().getStatusCode();
        if (status >= 200 && status < 300) {
            return response;
        }
        String message;
        try {
            message = "GET " + url + ": " + response.getStatusLine()
                    + (response.getEntity() == null ? "" : ": " + EntityUtils.toString(response.getEntity()));
        }
        finally {
            response.close();
        }
        switch (status) {
            case 401:
                throw new AuthenticationException(message);
            case 403:
                throw new AuthorizationException(message);
            case 404:
                throw new FileNotFoundException(message);
            case 502:
                throw new UpstreamServerFailedException(message);
            case 503:
                throw new ServerUnavailableException(message);
            default:
                throw new ServerFailedException(message);
        }
    }

    @Override
    public void close() throws IOException {
        pkg.getClient().close();
    }
}
