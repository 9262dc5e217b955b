package com.torrotix.commons.httpcomponentsutil;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * A client built by {@link HttpClientBuilder2} with its connection pool and default request
 * settings, for callers that tune timeouts per request or watch the pool.
 */
public class HttpClientPackage {

    private final CloseableHttpClient client;
    private final PoolingHttpClientConnectionManager connectionManager;
    private final RequestConfig requestConfig;

    public HttpClientPackage(CloseableHttpClient client,
            PoolingHttpClientConnectionManager connectionManager, RequestConfig requestConfig) {
        this.client = client;
        this.connectionManager = connectionManager;
        this.requestConfig = requestConfig;
    }

    public CloseableHttpClient getClient() {
        return client;
    }

    public PoolingHttpClientConnectionManager getConnectionManager() {
        return connectionManager;
    }

    /**
     * @return the request settings the client uses by default (copy with RequestConfig.copy to change)
     */
    public RequestConfig getRequestConfig() {
        return requestConfig;
    }
}
