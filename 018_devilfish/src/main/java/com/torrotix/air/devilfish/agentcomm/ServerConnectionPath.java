package com.torrotix.air.devilfish.agentcomm;

import java.net.URI;
import java.util.Objects;

/**
 * One way to reach the server: its WebSocket URI and an optional HTTP CONNECT proxy (null for a
 * direct connection). The HTTP API is reached at the same address with the matching plain scheme
 * (wss gives https, ws gives http).
 */
public class ServerConnectionPath {
    private final URI webSocketURI;
    private final URI httpURI;
    private final ProxyAddress proxy;

    public ServerConnectionPath(URI webSocketURI, ProxyAddress proxy) {
        this.webSocketURI = Objects.requireNonNull(webSocketURI);
        this.proxy = proxy;
        String scheme = webSocketURI.getScheme();
        if ("wss".equalsIgnoreCase(scheme)) {
            scheme = "https";
        }
        else if ("ws".equalsIgnoreCase(scheme)) {
            scheme = "http";
        }
        this.httpURI = URI.create(scheme + ":" + webSocketURI.getRawSchemeSpecificPart());
    }

    public URI getWebSocketURI() {
        return webSocketURI;
    }

    public URI getHttpURI() {
        return httpURI;
    }

    public ProxyAddress getProxy() {
        return proxy;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ServerConnectionPath)) {
            return false;
        }
        ServerConnectionPath p = (ServerConnectionPath) obj;
        return webSocketURI.equals(p.webSocketURI) && Objects.equals(proxy, p.proxy);
    }

    @Override
    public int hashCode() {
        return Objects.hash(webSocketURI, proxy);
    }

    @Override
    public String toString() {
        return "{uri=" + webSocketURI + " proxy=" + proxy + "}";
    }
}
