package com.torrotix.air.devilfish.agentcomm;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Picks among connection paths and keeps returning one once it is marked good, until it is marked
 * bad. Listeners hear about changes only for paths that use a proxy.
 */
public class ServerConnectionInfo {

  private static final Logger log = Logger.getLogger(ServerConnectionInfo.class);


  private final List<ProxyStatusListener> proxyStatusListeners;
  private final List<ServerConnectionPath> pathList;
  /**
   * Round-robin index into pathList, always kept within 0..size-1.
   */
  private int nextPath;
  private ServerConnectionPath goodPath;


  public interface ProxyStatusListener {
    void proxyIsGood(ProxyStatusEvent event);
    void proxyIsBad(ProxyStatusEvent event);
  }


  public static class ProxyStatusEvent {
    private final ServerConnectionInfo source;
    private final ProxyAddress proxy;

    public ProxyStatusEvent(ServerConnectionInfo source, ProxyAddress proxy) {
      source.getClass();
      proxy.getClass();

      this.source = source;
      this.proxy = proxy;
    }

    public ServerConnectionInfo getSource() {
      return source;
    }

    public ProxyAddress getProxy() {
      return proxy;
    }
  }


  /**
   * Client will try to connect using each (web-socket) URI and each proxy
   * (in the list). This happens until it finds out which path is the best
   * to pick.  Once there, {@link #getPath()} will continually return the promising path.
   *
   * @param wsUriList a list of URI's compatible with {@link ServerConnectionPath}.
   * @param proxyList a list of proxies compatible with {@link ServerConnectionPath}.
   */
  public ServerConnectionInfo(List<URI> wsUriList, List<ProxyAddress> proxyList) {
    wsUriList.getClass();
    proxyList.getClass();

    if (wsUriList.isEmpty()) {
      throw new IllegalArgumentException("need at least one URI");
    }

    // generate all web-socket connection paths
    List<ServerConnectionPath> pathList = new ArrayList<>();
    // Every URI is paired with every proxy: 2 URIs and 3 proxies give 6 paths. With no proxies,
    // each URI gets one direct path with a null proxy.
    for (URI wsUri : wsUriList) {
      if (proxyList.isEmpty()) {
        pathList.add(new ServerConnectionPath(wsUri, null));
      }
      else {
        for (ProxyAddress proxy : proxyList) {
          // A null list element throws here, since a null proxy would be read as a direct path.
          proxy.getClass();
          pathList.add(new ServerConnectionPath(wsUri, proxy));
        }
      }
    }

    // Random order, so separate instances start from different paths.
    Collections.shuffle(pathList);
    this.pathList = pathList;

    // Copy-on-write, so listeners can be added without this instance's lock while a notification
    // iterates.
    proxyStatusListeners = new CopyOnWriteArrayList<ProxyStatusListener>();
  }


  /**
   * Creates a new instance with a set of paths thought to work.
   *
   * @param pathList the list of paths to try.
   */
  public ServerConnectionInfo(List<ServerConnectionPath> pathList) {
    // clone the path list
    pathList = new ArrayList<>(pathList);
    if (pathList.isEmpty()) {
      throw new IllegalArgumentException("need at least one connection path");
    }
    Collections.shuffle(pathList);
    this.pathList = pathList;

    proxyStatusListeners = new CopyOnWriteArrayList<ProxyStatusListener>();
  }


  /**
   * With no good path, takes the next path in round-robin order and marks it good at once. Later
   * calls return that path until pathIsBad clears it.
   */
  public synchronized ServerConnectionPath getPath() {
    if (goodPath != null) {
      return goodPath;
    }

    final ServerConnectionPath path = pathList.get(nextPath);
    nextPath++;
    if (nextPath >= pathList.size()) {
      nextPath = 0;
    }

    // Assume that the path is good so that it can be reused.
    // It will be discarded if it goes bad.
    pathIsGood(path);

    return path;
  }


  public URI getWebsocketURI() {
    return getPath().getWebSocketURI();
  }


  public ProxyAddress getProxy() {
    return getPath().getProxy();
  }


  public URI getHttpURI() {
    return getPath().getHttpURI();
  }


  public void addProxyStatusListener(ProxyStatusListener listener) {
    proxyStatusListeners.add(listener);
  }


  /**
   * A path not in pathList is ignored. Listeners are notified only when the preferred path
   * actually changes.
   */
  public synchronized void pathIsGood(ServerConnectionPath path) {
    if (path != null) {
      if (goodPath != path) {
        if (pathList.contains(path)) {
          goodPath = path;
          log.info("Set preferred path: " + path);
          notifyProxyStatusListenersProxyIsGood(path.getProxy());
        }
      }
    }
  }


  /**
   * Acts only on the current preferred path. With a single path it is never demoted. The next
   * getPath call then moves on, because nextPath is advanced past this path.
   */
  public synchronized void pathIsBad(ServerConnectionPath path, Throwable cause) {
    if (path != null) {
      if (goodPath == path) {
        if (pathList.contains(path) && pathList.size() > 1) {
          // Drop bad path.
          goodPath = null;
          log.info("Unset preferred path: " + path);
          if (log.isDebugEnabled()) {
            if (cause == null) {
              cause = new Exception("no cause provided");
            }
            log.debug("Path demotion reason: " + cause.getMessage(), cause);
          }
          if (pathList.get(nextPath) == path && ++nextPath >= pathList.size()) nextPath = 0;
          notifyProxyStatusListenersProxyIsBad(path.getProxy(), cause);
        }
      }
    }
  }


  /**
   * Listeners run on the caller's thread while this instance's lock is held.
   */
  private void notifyProxyStatusListenersProxyIsGood(ProxyAddress proxy) {
    assert Thread.holdsLock(this);
    if (proxy != null) {
      if (!this.proxyStatusListeners.isEmpty()) {
        final ProxyStatusEvent event = new ProxyStatusEvent(this, proxy);
        for (ProxyStatusListener listener : proxyStatusListeners) {
          listener.proxyIsGood(event);
        }
      }
    }
  }


  private void notifyProxyStatusListenersProxyIsBad(ProxyAddress proxy, Throwable cause) {
    assert Thread.holdsLock(this);

    if (proxy != null) {
      if (!this.proxyStatusListeners.isEmpty()) {
        final ProxyStatusEvent event = new ProxyStatusEvent(this, proxy);
        for (ProxyStatusListener listener : proxyStatusListeners) {
          listener.proxyIsBad(event);
        }
      }
    }
  }
}
