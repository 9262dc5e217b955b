/*
 * Points an HttpClient's default proxy at a new host after failover, keeping the port from the
 * http.proxyPort system property.
 */
package com.torrotix.air.agent;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRoutePNames;

public class HttpFailoverHandler implements FailoverHandler {
    private HttpClient httpClient;
    
    public HttpFailoverHandler(HttpClient client) {
        this.httpClient = client;
    }
    
    public void handleFailover(String newHostname) {
        // Integer.parseInt throws NumberFormatException when http.proxyPort is unset or
        // non-numeric.
        HttpHost proxy = new HttpHost(newHostname,
            Integer.parseInt(System.getProperty("http.proxyPort")));
        this.httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
    }
}
