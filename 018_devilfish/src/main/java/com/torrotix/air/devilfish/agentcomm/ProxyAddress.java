/*
 * Holds a proxy's host and port as an InetSocketAddress. When built from a host string, it stays
 * unresolved until getResolvedInetSocketAddress does a name lookup. Equality, host, port and the
 * text form all come from that one wrapped address.
 */
package com.torrotix.air.devilfish.agentcomm;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

public class ProxyAddress {

  private final InetSocketAddress address;


  public ProxyAddress(final InetSocketAddress address) {
    this.address = address;
    // Throws NullPointerException when no address is given.
    address.getClass();
  }

  public ProxyAddress(final String host, final int port) {
    // createUnresolved does no name lookup, so building an instance never touches DNS.
    this(InetSocketAddress.createUnresolved(host, port));
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj instanceof ProxyAddress) {
      final ProxyAddress rhs = (ProxyAddress) obj;
      return this.getInetSocketAddress().equals(rhs.getInetSocketAddress());
    }
    return false;
  }


  public String getHost() {
    return getInetSocketAddress().getHostName();
  }


  public int getPort() {
    return getInetSocketAddress().getPort();
  }


  public InetSocketAddress getInetSocketAddress() {
    return this.address;
  }


  @Override
  public String toString() {
    InetSocketAddress addr = getInetSocketAddress();
    String ip = "";
    // Only a resolved address has an IP to show. An IPv6 IP is bracketed so its colons stay apart
    // from the port, as in "host/[::1]:443". An unresolved address gives just "host:8080".
    if (!addr.isUnresolved()) {
      InetAddress inetAddress = addr.getAddress();
      String ha = inetAddress.getHostAddress();
      if (inetAddress instanceof Inet6Address) {
        ha = "[" + ha + "]";
      }
      ip = "/" + ha;
    }
    return getHost() + ip + ":" + getPort();
  }

  public InetSocketAddress getResolvedInetSocketAddress() throws UnknownHostException {
    final InetSocketAddress addr = getInetSocketAddress();
    if (addr.isUnresolved()) {
      // Looks up the name on each call and returns a new resolved address, leaving the stored one
      // unresolved. A failed lookup throws UnknownHostException.
      return new InetSocketAddress(InetAddress.getByName(getHost()), getPort());
    }
    else {
      return addr;
    }
  }
}
