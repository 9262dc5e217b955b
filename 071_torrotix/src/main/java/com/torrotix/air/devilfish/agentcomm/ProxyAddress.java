package com.torrotix.air.devilfish.agentcomm;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

/**
 * An immutable address, hostname plus port, for a proxy
 */
public class ProxyAddress {
    private final InetSocketAddress address;

    /**
     * Constructor
     * @param address the address This argument may be an unresolved instance
     *        as created by {@link InetSocketAddress#createUnresolved(String, int)}.
     */
    public ProxyAddress(InetSocketAddress address) {
        // Assigned before the check, but a null argument still makes the constructor throw.
        this.address = address;
        address.getClass(); // enforce non-null
    }

    /**
     * Constructor
     * @param host the hostname
     * @param port the port number
     */
    public ProxyAddress(String host, int port) {
        // createUnresolved does no DNS lookup. It throws IllegalArgumentException for a null host
        // or a port outside 0..65535.
        this.address = InetSocketAddress.createUnresolved(host, port);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ProxyAddress) {
            ProxyAddress rhs = (ProxyAddress) obj;
            // An unresolved address and a resolved one for the same host are not equal under
            // InetSocketAddress.equals.
            return this.getInetSocketAddress().equals(rhs.getInetSocketAddress());
        }
        else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return getInetSocketAddress().hashCode();
    }

    public String getHost() {
        return getInetSocketAddress().getHostString();
    }

    public int getPort() {
        return getInetSocketAddress().getPort();
    }

    public InetSocketAddress getInetSocketAddress() {
        return address;
    }

    @Override
    public String toString() {
        InetSocketAddress addr = getInetSocketAddress();
        String ip = "";
        if (!addr.isUnresolved()) {
            InetAddress a = addr.getAddress();
            String ha = a.getHostAddress();
            if (a instanceof Inet6Address) {
                ha = "[" + ha + "]";
            }
            ip = "/" + ha;
        }
        return getHost() + ip + ":" + getPort();
    }

    /** @return the {@link #getInetSocketAddress()} or, if {@link InetSocketAddress#isUnresolved()}, this
     * {@link #getHost()} values are resolved into a {@link java.net.InetAddress}. */
    public InetSocketAddress getResolvedInetSocketAddress() throws UnknownHostException {
        InetSocketAddress addr = getInetSocketAddress();
        if (addr.isUnresolved()) {
            // Resolves on every call, and the result is not stored back into this object.
            return new InetSocketAddress(InetAddress.getByName(this.getHost()), this.getPort());
        }
        else {
            return addr;
        }
    }
}
