package com.torrotix.air.agent.comm;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

/**
 *  Represents a proxy address.  This class provides access to the
 *  not-necessarily-resolved host/port that was configured by the user,
 *  and also caches an InetAddress after it is resolved by Java.
 */
public class ProxyAddress {
    /**
     * Records host/port.
     */
    private final InetSocketAddress address;

    /**
     * Will be non-null if this proxy address has already been looked up. 
     */
    private InetSocketAddress resolved;
    
    /**
     * Create a proxy address from the given InetSocketAddress.
     * 
     * @param addr proxy address.
     * @exception NullPointerException arg is null.
     */
    public ProxyAddress(InetSocketAddress addr) {
        // The configured address is kept as given and is never replaced by the resolved form, so
        // getHost() and equals() keep reporting what the user configured.
        if (addr == null) {
            throw new NullPointerException();
        }
        this.address = addr;
        // An address that is already resolved counts as looked up, so
        // getResolvedInetSocketAddress() never does DNS for it.
        if (addr.isUnresolved() == false) {
            this.resolved = addr;
        }
    }
    
    /**
     * Create a proxy address using an unresolved host and port.
     * 
     * @param host host name.
     * @param port port number.
     */
    public ProxyAddress(String host, int port) {
        // No lookup happens here; resolved stays null until getResolvedInetSocketAddress() is
        // first called.
        this.address = InetSocketAddress.createUnresolved(host, port);
    }

    /**
     * Returns true if the given object is equal to this one. 
     * 
     * @param obj object to compare.
     * @return true if the given object is equal to this one.
     */
    @Override
    public boolean equals(Object obj) {
        // Host names compare case-insensitively, so "Proxy:8080" equals "proxy:8080". A name and
        // its IP literal are not equal.
        if (obj instanceof ProxyAddress) {
            ProxyAddress rhs = (ProxyAddress) obj;
            return getHost().equalsIgnoreCase(rhs.getHost())
                   && getPort() == rhs.getPort();
        }
        return false;
    }

    /**
     * Returns a hash code consistent with equals().
     *
     * @return hash code.
     */
    @Override
    public int hashCode() {
        String host = getHost();
        int h = 0;
        for (int i = 0; i < host.length(); i++) {
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(host.charAt(i)));
        }
        return 31 * h + getPort();
    }
    
    /**
     * Returns the configured host name.  The host name isn't necessarily
     * resolved, so this may return an IP address or a DNS name.
     * 
     * @return the configured host name.
     */
    public String getHost() {
        return this.address.getHostString();
    }
    
    /**
     * Returns the configured port number.
     * @return the configured port number.
     */
    public int getPort() {
        return this.address.getPort();
    }
    
    /**
     * Returns the given InetSocketAddress.
     * @return the given InetSocketAddress.
     */
    public InetSocketAddress getInetSocketAddress() {
        return this.address;
    }
    
    /**
     * Returns a host:port description of this proxy.
     */
    @Override
    public String toString() {
        InetSocketAddress addr = this.resolved;
        if (addr == null) {
            // With no lookup yet, this prints the configured name, e.g. "proxyhost:8080", rather
            // than an IP.
            if (this.address.isUnresolved()) {
                return getHost() + ":" + getPort();
            }
            addr = this.address;
        }
        InetAddress inetAddress = addr.getAddress();
        String hostAddress = inetAddress.getHostAddress();
        // IPv6 literals are bracketed so the port stays unambiguous, e.g. "[::1]:8080".
        if (inetAddress instanceof Inet6Address) {
            hostAddress = '[' + hostAddress + ']';
        }
        return hostAddress + ':' + addr.getPort();
    }
    
    /**
     * Looks up this address and returns the InetSocketAddress.  The result is
     * cached.
     * 
     * @return a resolved InetSocketAddress.
     * @exception UnknownHostException could not resolve the DNS name.
     */
    public InetSocketAddress getResolvedInetSocketAddress() 
    throws UnknownHostException {
        if (this.resolved == null) {
            if (this.address.isUnresolved()) {
                // If the lookup throws UnknownHostException, resolved stays null and the next call
                // tries again.
                this.resolved = new InetSocketAddress(
                        InetAddress.getByName(getHost()),
                        getPort());
            }
            else {
                // input was already resolved.
                resolved = this.address;
            }
        }
        return this.resolved;
    }
}
