/*
 * Parses a host:port authority into an unresolved socket address and rejects anything beyond a
 * host and a port; the first result is cached, so later calls return it without parsing again.
 */
package com.torrotix.air.agentrelay.proxy;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;

class AuthorityParser {
    private final String authority;
    private InetSocketAddress address;

    AuthorityParser(String authority) {
        this.authority = authority;
        Objects.requireNonNull(authority);
    }

    InetSocketAddress parse() throws URISyntaxException {
        if (address == null) {
            URI uri;
            try {
                // The fixed scheme prefix lets URI parse the text as a server authority:
                // "example.com:443" gives host example.com and port 443, while "example.com" (port
                // -1), "user@host:80" (user info) and "host:80/x" (path "/x") are rejected below.
                uri = new URI("proto://" + authority);
            }
            catch (URISyntaxException e) {
                // The thrown exception names the caller's authority text rather than the prefixed
                // string.
                throw new URISyntaxException(authority, "invalid authority");
            }

            String host = uri.getHost();
            int port = uri.getPort();
            if ((host == null) ||
                    (port <= 0) ||
                    (port > 0xffff) ||
                    !"proto".equals(uri.getScheme()) ||
                    (uri.getQuery() != null) ||
                    (uri.getFragment() != null) ||
                    (uri.getUserInfo() != null) ||
                    !"".equals(uri.getPath())) {
                throw new URISyntaxException(authority, "invalid authority");
            }

            address = InetSocketAddress.createUnresolved(host, port);
        }

        return address;
    }
}
