/*
 * Builds every combination of server WebSocket URI and proxy into a shuffled list of connection
 * paths, hands out one path at a time and remembers a preferred path. Callers get a path from
 * getPath or its three shortcuts, then report the outcome with pathIsGood or pathIsBad. A good
 * report pins the path, and a bad report on the pinned path unpins it so the round-robin moves on.
 * The list index, the preferred path and listener notification are all handled under the instance
 * lock.
 */
package com.torrotix.air.agent.comm;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 *  Keep track of the server URI and proxy info.
 */
public class ServerConnectionInfo {
    private static final Logger log = Logger.getLogger(
            ServerConnectionInfo.class);

    /**
     * Called with the proxy of a path when that path becomes preferred or is demoted; paths with
     * no proxy produce no callback, and callbacks run while the ServerConnectionInfo lock is held.
     */
    public static interface ProxyStatusListener {
        void proxyIsGood(ProxyStatusEvent event);
        void proxyIsBad(ProxyStatusEvent event);
    }
    
    public static class ProxyStatusEvent {
        private final ServerConnectionInfo source;
        private final ProxyAddress proxy;
        
        public ProxyStatusEvent(ServerConnectionInfo source, 
                ProxyAddress proxy) {
            if (source == null) throw new NullPointerException();
            if (proxy == null) throw new NullPointerException();
            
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
    
    private final List<ProxyStatusListener> proxyStatusListeners;
    private final List<ServerConnectionPath> pathList;
    /**
     * Index of next ServerConnectionPath to try.  This is accessed using a
     * simple round-robin strategy.
     */
    private int nextPath;
    
    /**
     * Most recently good ServerConnectionPath.  Will be null if we haven't
     * seen a successful connection yet.
     */
    private ServerConnectionPath goodPath;
    
    /**
     * Yields one path per URI and proxy pair, or one per URI when the proxy list is empty; two
     * URIs and three proxies give six paths. An empty URI list is rejected because getPath indexes
     * into the list.
     */
    public ServerConnectionInfo(List<URI> wsUriList, 
                                List<ProxyAddress> proxyList) {
        if (wsUriList == null) {
            throw new NullPointerException();
        }
        if (proxyList == null) {
            throw new NullPointerException();
        }
        if (wsUriList.isEmpty()) {
            throw new IllegalArgumentException("need at least one URI");
        }
        List<ServerConnectionPath> pathList = new ArrayList<>();
        for (URI wsUri : wsUriList) {
            try {
                URI httpUri = new URI(
                        "https:" + wsUri.getRawSchemeSpecificPart());
                if (proxyList.isEmpty()) {
                    pathList.add(
                            new ServerConnectionPath(wsUri, httpUri, null));
                }
                else {
                    for (ProxyAddress proxy : proxyList) {
                        if (proxy == null) {
                            throw new NullPointerException();
                        }
                        pathList.add(
                                new ServerConnectionPath(
                                    wsUri, httpUri, proxy));
                    }
                }
            }
            catch (URISyntaxException e) {
                throw new RuntimeException(
                        "cannot construct API URI from WS URI: " 
                              + wsUri.toString(), 
                        e);
            }
        }
        
        // The round-robin index starts at 0, so shuffling decides which path is tried first.
        Collections.shuffle(pathList);
        this.pathList = pathList;
        this.proxyStatusListeners = new CopyOnWriteArrayList<>();
    }

    /**
     * With no preferred path, takes the path at the round-robin index, advances the index with
     * wrap-around and marks that path preferred, so later calls return it until pathIsBad clears
     * it. With three paths, successive demotions walk indexes 0, 1, 2, 0.
     */
    public synchronized ServerConnectionPath getPath() {
        if (this.goodPath != null) {
            return this.goodPath;
        }
        ServerConnectionPath path = this.pathList.get(this.nextPath);
        this.nextPath++;
        if (this.nextPath >= this.pathList.size()) {
            this.nextPath = 0;
        }
        pathIsGood(path);
        return path;
    }
    
    /**
     * Each shortcut calls getPath on its own, so two shortcut calls can describe different paths
     * if the preference changes between them.
     */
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
        this.proxyStatusListeners.add(listener);
    }
    
    public synchronized void pathIsGood(ServerConnectionPath path) {
        if (path == null) return;
        if (this.goodPath == path) return;
        
        // only accept "good" paths that are in the current list.
        if (this.pathList.contains(path) == false) {
            return;
        }
        
        this.goodPath = path;
        log.info("Set preferred path: " + path);
        notifyProxyStatusListenersProxyIsGood(path.getProxy());
    }
    
    /**
     * Demotes only the current preferred path, and only when another path exists; at debug level
     * the cause is logged, with a placeholder exception when t is null.
     */
    public synchronized void pathIsBad(ServerConnectionPath path, Throwable t) {
        if (path == null) return;
        if (this.goodPath != path) return;
        
        // only accept "bad" paths that were "good" and are in the current list.
        if (pathList.contains(path) == false) {
            return;
        }
        
        // with only one possible connection path there is nothing else to
        // prefer, so it stays the preferred path.
        if (this.pathList.size() < 2) {
            return;
        }
        this.goodPath = null;

        log.info("Unset preferred path: " + path);
        if (log.isDebugEnabled()) {
            if (t == null) {
                t = new Exception("no cause provided");
            }
            log.debug(
                    "Path demotion reason: " + t.getMessage(), 
                    t);
        }
        
        // If the index already points at the demoted path, step past it so the next getPath does
        // not return it again; with four paths and the index at 2 holding that path, the index
        // becomes 3.
        if (this.pathList.get(this.nextPath) == path) {
            this.nextPath++;
            if (this.nextPath >= this.pathList.size()) {
                this.nextPath = 0;
            }
        }

        notifyProxyStatusListenersProxyIsBad(path.getProxy(), t);
    }
    
    /**
     * One event is shared by all listeners, and an exception from a listener ends the loop and
     * reaches the caller after the preferred path has already changed.
     */
    private void notifyProxyStatusListenersProxyIsGood(ProxyAddress proxy) {
        assert(Thread.holdsLock(this));
        if (proxy == null) return;
        
        if (this.proxyStatusListeners.isEmpty() == false) {
            ProxyStatusEvent event = new ProxyStatusEvent(this, proxy);
            for (ProxyStatusListener listener : this.proxyStatusListeners) {
                listener.proxyIsGood(event);
            }
        }
    }
    
    private void notifyProxyStatusListenersProxyIsBad(ProxyAddress proxy, 
            Throwable t) {
        
        assert(Thread.holdsLock(this));
        if (proxy == null) return;

        if (this.proxyStatusListeners.isEmpty() == false) {
            ProxyStatusEvent event = new ProxyStatusEvent(this, proxy);
            for (ProxyStatusListener listener : this.proxyStatusListeners) {
                listener.proxyIsBad(event);
            }
        }
    }
}
