package com.torrotix.air.devilfish.apps.agentcontrol;

import com.torrotix.air.plugin_command.runtime.ProxyListener;

import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Remembers the proxy the agent was last told to use and routes HTTP requests through it.
 */
public class ProxyTracker implements ProxyListener {
    private volatile HttpHost proxy;

    @Override
    public void setProxy(HttpHost proxy) {
        this.proxy = proxy;
    }

    /**
     * @return the proxy set on the request, or null if none is known
     */
    public HttpHost configureRequest(HttpRequestBase request) {
        HttpHost current = proxy;
        if (current != null) {
            RequestConfig config = request.getConfig();
            RequestConfig.Builder builder = config == null ? RequestConfig.custom() : RequestConfig.copy(config);
            request.setConfig(builder.setProxy(current).build());
        }
        return current;
    }
}
