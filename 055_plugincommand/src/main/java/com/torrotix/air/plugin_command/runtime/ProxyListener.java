package com.torrotix.air.plugin_command.runtime;

import org.apache.http.HttpHost;

/**
 * Told which proxy to connect through; null means no proxy.
 */
public interface ProxyListener {

    void setProxy(HttpHost proxy);
}
