package com.torrotix.air.agent.comm.proxy;

import io.netty.handler.codec.http.HttpHeaders;

/**
 * Fired down the pipeline when the HTTP proxy (or relay) has opened the tunnel; carries the
 * headers of its CONNECT response (a relay names itself in X-UCD-Relay-ID).
 */
public class UCDProxyConnectionEvent {
    private final HttpHeaders responseHeaders;

    public UCDProxyConnectionEvent(HttpHeaders responseHeaders) {
        this.responseHeaders = responseHeaders;
    }

    public HttpHeaders responseHeaders() {
        return responseHeaders;
    }
}
