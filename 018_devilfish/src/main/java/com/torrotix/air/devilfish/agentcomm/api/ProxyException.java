package com.torrotix.air.devilfish.agentcomm.api;

import java.io.IOException;

/**
 * The proxy (or relay) on the path to the server refused or failed a call.
 */
public class ProxyException extends IOException {
    private static final long serialVersionUID = 1L;

    public ProxyException(String message) {
        super(message);
    }
}
