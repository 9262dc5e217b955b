/*
 * Tracks which proxy the server connection reports as working and applies it in two places: the
 * JVM-wide http.proxyHost/http.proxyPort system properties and the ProxyListener. Status events
 * arrive through proxyIsGood and proxyIsBad. Both compare the event's proxy with the remembered
 * goodProxy and reconfigure only when the chosen proxy changes.
 */
package com.torrotix.air.agent;

import com.torrotix.air.devilfish.agentcomm.ProxyAddress;
import com.torrotix.air.devilfish.agentcomm.ServerConnectionInfo;
import com.torrotix.air.plugin_command.runtime.ProxyListener;

import java.net.UnknownHostException;
import java.util.Objects;
import java.util.Properties;

import org.apache.http.HttpHost;
import org.apache.log4j.Logger;

class AgentProxyStatusListener implements ServerConnectionInfo.ProxyStatusListener {

    private static final Logger log = Logger.getLogger(AgentProxyStatusListener.class);

    private final ProxyListener listener;
    /**
     * The last proxy passed to configureProxy, compared by reference rather than equals. It is
     * null before any choice or after the source reported no proxy.
     */
    private ProxyAddress goodProxy;

    AgentProxyStatusListener(ProxyListener listener) {
        this.listener = Objects.requireNonNull(listener);
    }

    public void proxyIsGood(ServerConnectionInfo.ProxyStatusEvent event) {
        try {
            final ProxyAddress proxy = event.getProxy();
            if (goodProxy != proxy) {
                goodProxy = proxy;
                configureProxy(proxy);
            }
        } catch (UnknownHostException e) {
            log.error(e.getMessage(), e);
        }
    }

    public void proxyIsBad(ServerConnectionInfo.ProxyStatusEvent event) {
        try {
            final ProxyAddress badProxy = event.getProxy();
            // A failure is acted on only if nothing has been chosen yet or the failing proxy is
            // the current one. Failures of other proxies are ignored.
            if ( goodProxy == null || goodProxy == badProxy ) {
                final ProxyAddress newProxy = event.getSource().getProxy();
                // Takes the source's current proxy as the replacement. If the source still returns
                // the bad proxy, it is skipped, unless nothing was configured before.
                if (goodProxy == null || newProxy != badProxy) {
                    goodProxy = newProxy;
                    configureProxy(newProxy);
                }
            }
        } catch (UnknownHostException e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * A null proxy removes both system properties and passes null to the listener.
     */
    private synchronized void configureProxy(ProxyAddress proxy)
        throws UnknownHostException
    {
        final HttpHost proxyHost;
        if (proxy != null) {
            final String address = proxy.getHost();
            final int port = proxy.getPort();
            System.setProperty("http.proxyHost", address);
            System.setProperty("http.proxyPort", String.valueOf(port));
            proxyHost = new HttpHost(address, port);
        } else {
            final Properties props = System.getProperties();
            props.remove("http.proxyHost");
            props.remove("http.proxyPort");
            proxyHost = null;
        }
        listener.setProxy(proxyHost);
    }
}
