package com.torrotix.air.devilfish.agentcomm;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

/**
 * Simple proxy to store fully-qualified DNS name along with port.
 *
 */
public class ProxyAddress {
    /** address given at instantiation time */
    private final InetSocketAddress address;
    
    /** lazily resolved address */
    private InetSocketAddress resolved;


    /**
     * @param address a new address
     */
    public ProxyAddress(InetSocketAddress address) {
        // A null address throws NullPointerException here.
        address.getClass(); // throw iff null

        this.address = address;

        // An already resolved address is cached at once, so getResolvedInetSocketAddress does no
        // lookup.
        if (!address.isUnresolved()) {
            resolved = address;
        }
    }


    /**
     * This defers address resolution
     * @param host - fully qualified DNS name of Proxy.
     * @param port - port Proxy is listening on.
     */
    public ProxyAddress(String host, int port) {
        // No DNS lookup happens here. InetSocketAddress rejects a null host or a port outside
        // 0..65535.
        address = InetSocketAddress.createUnresolved(host, port);
    }


    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ProxyAddress) {
            ProxyAddress rhs = (ProxyAddress) obj;

            // Compares host name without regard to case, plus port. Resolution state and IP are
            // ignored, so "Proxy.Local:3128" equals "proxy.local:3128".
            return (this.getHost().equalsIgnoreCase(rhs.getHost())
                    && (this.getPort() == rhs.getPort()));
        }
        else {
            return false;
        }
    }


    @Override
    public int hashCode() {
        // Folds case per code point so that host names equal without regard to case hash alike.
        String host = getHost();
        int h = getPort();
        for (int i = 0; i < host.length(); ) {
            int cp = host.codePointAt(i);
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(cp));
            i += Character.charCount(cp);
        }
        return h;
    }


    /**
     * @return fully qualified DNS name of Proxy
     */
    public String getHost() {
        return address.getHostName();
    }


    /**
     * @return port number Proxy is listening
     */
    public int getPort() {
        return address.getPort();
    }


    /**
     * @return the socket address given at instantiation time
     */
    public InetSocketAddress getInetSocketAddress() {
        return address;
    }


    /**
     * @return a human-readable description of this address and, if known, its resolved IP
     */
    @Override
    public String toString() {
        // Prefers the cached resolution so the IP appears once it is known.
        InetSocketAddress addr = (resolved != null) ? resolved : address;

        String ip = "";

        if (!addr.isUnresolved()) {
            InetAddress inetAddress = addr.getAddress();
            String hostAddress = inetAddress.getHostAddress();

            if (inetAddress instanceof Inet6Address) {
                // IPv6 literals are bracketed so the port separator stays unambiguous, as in
                // "host/[::1]:3128".
                hostAddress = "[" + hostAddress + "]";
            }

            ip = "/" + hostAddress;
        }

        return getHost() + ip + ":" + getPort();
    }


    /**
     * This resolve and caches the address and returns the result.
     *
     * @return the resolved version of the address
     * @throws UnknownHostException if the address cannot be resolved or parsed as an IP.
     */
    public InetSocketAddress getResolvedInetSocketAddress() throws UnknownHostException {
        if (resolved == null) {
            if (address.isUnresolved()) {
                // Blocking DNS lookup. If it throws, resolved stays null and the next call tries
                // again.
                resolved = new InetSocketAddress(InetAddress.getByName(getHost()), getPort());
            }
            else {
                resolved = address;
            }
        }

        return resolved;
    }
}
