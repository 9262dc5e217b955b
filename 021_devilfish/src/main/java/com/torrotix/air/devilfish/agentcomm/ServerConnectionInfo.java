package com.torrotix.air.devilfish.agentcomm;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Holds the websocket connection settings for one or more servers.
 * Provides methods to select the servers and proxies to use.
 *
 */
public class ServerConnectionInfo {
    private static final Logger log = Logger.getLogger(ServerConnectionInfo.class);


    /**
     * Responds to changes in relevancy of proxies at connection time.
     */
    public static interface ProxyStatusListener {
        /**
         * Indicates the given proxy/path is considered good.
         */
        void proxyIsGood(ProxyStatusEvent event);

        /**
         * Indicates a problem with the given proxy/path.
         */
        void proxyIsBad(ProxyStatusEvent event);
    }


    /**
     * Input for proxy status notifications.
     */
    public static class ProxyStatusEvent {
        /** proxy source */
        private final ServerConnectionInfo source;

        /** status proxy/path affected */
        private final ProxyAddress proxy;


        public ProxyStatusEvent(ServerConnectionInfo source, ProxyAddress proxy) {
            source.getClass();  // throw iff null
            proxy.getClass();

            this.source = source;
            this.proxy = proxy;
        }


        /**
         * @return the generator of this event
         */
        public ServerConnectionInfo getSource() {
            return source;
        }


        /**
         * @return the proxy related to this event
         */
        public ProxyAddress getProxy() {
            return proxy;
        }
    }


    /** list of paths at construction-time */
    private final List<ServerConnectionPath> pathList;

    /** next path to use if no preference */
    private int nextPath;

    /** last known good path */
    private ServerConnectionPath goodPath;

    /** registered notification listeners */
    private final List<ProxyStatusListener> proxyStatusListeners;


    /**
     * Every URI is paired with every proxy: 2 URIs and 3 proxies give 6 paths. With no proxies,
     * each URI gets one path with a null proxy.
     */
    public ServerConnectionInfo(List<URI> wsUriList, List<ProxyAddress> proxyList) {
        wsUriList.getClass();
        proxyList.getClass();

        // getPath indexes pathList directly, so an empty list must be refused here.
        if (wsUriList.isEmpty()) {
            throw new IllegalArgumentException("need at least one URI");
        }

        List<ServerConnectionPath> pathList = new ArrayList<>();

        for (URI wsUri : wsUriList) {
            if (proxyList.isEmpty()) {
                pathList.add(new ServerConnectionPath(wsUri, null));
            }
            else {
                for (ProxyAddress proxy : proxyList) {
                    proxy.getClass();   // throw iff null
                    pathList.add(new ServerConnectionPath(wsUri, proxy));
                }
            }
        }

        // Random start order, so the first path tried does not depend on the order of the input
        // lists.
        Collections.shuffle(pathList);
        this.pathList = pathList;

        // Copy-on-write lets listeners be added without the lock while a notification is
        // iterating.
        proxyStatusListeners = new CopyOnWriteArrayList<>();
    }


    /**
     * Selects a proxy to use.
     * Currently just a round-robin on proxy and name URI combinations.
     *
     * @return proxy to try next
     */
    public synchronized ServerConnectionPath getPath() {
        // A good path stays selected until pathIsBad clears it.
        if (goodPath != null) {
            return goodPath;
        }

        ServerConnectionPath path = pathList.get(nextPath);

        // Round-robin index: with 3 paths the order is 0, 1, 2, 0, and so on.
        ++nextPath;
        if (nextPath >= pathList.size()) {
            nextPath = 0;
        }

        // presume this will be successful until demonstrated otherwise
        pathIsGood(path);

        return path;
    }


    /**
     * @return websocket URI to use
     */
    public URI getWebsocketURI() {
        return getPath().getWebSocketURI();
    }


    /**
     * @return name or address and port to use to connect
     */
    public ProxyAddress getProxy() {
        return getPath().getProxy();
    }


    /**
     * @return HTTP URI to access server's resources
     */
    public URI getHttpURI() {
        return getPath().getHttpURI();
    }


    /**
     * Adds a proxy status listener for all names in this pool.
     *
     * @param listener the status listener
     */
    public void addProxyStatusListener(ProxyStatusListener listener) {
        proxyStatusListeners.add(listener);
    }


    /**
     * Updates synchronously the state of this path as known to be good.
     *
     * @param path a path known to be good
     */
    public synchronized void pathIsGood(ServerConnectionPath path) {
        // Listeners fire only when the preferred path actually changes. Paths not from this pool
        // are ignored.
        if ((path != null) && (goodPath != path) && pathList.contains(path)) {
            goodPath = path;
            log.info("Set preferred path: " + path);

            // Listeners run while this object's lock is held.
            notifyProxyStatusListenersProxyIsGood(path.getProxy());
        }
    }


    /**
     * Updates synchronously the state of this proxy as known to be bad. Proxy
     * status listeners are notified if the state changes.
     *
     * @param path  a proxy pair known to be bad
     * @param cause reason for marking proxy bad
     */
    public synchronized void pathIsBad(ServerConnectionPath path, Throwable cause) {
        // Only the current preferred path can be demoted. A path that is not preferred is ignored.
        if ((path != null) && (goodPath == path) && pathList.contains(path)) {
            // protect against attempted total attrition
            if (pathList.size() > 1) {
                goodPath = null;
                log.info("Unset preferred path: " + path);

                if (log.isDebugEnabled()) {
                    if (cause == null) {
                        // The substitute cause exists only when debug is enabled; otherwise
                        // listeners' callers may see null.
                        cause = new Exception("no cause provided");
                    }

                    log.debug("Path demotion reason: " + cause.getMessage(), cause);
                }

                // avoid attrition
                if (pathList.get(nextPath) == path) {
                    ++nextPath;
                    if (nextPath >= pathList.size()) {
                        nextPath = 0;
                    }
                }

                // The cause is not carried in the event; listeners receive only the proxy.
                notifyProxyStatusListenersProxyIsBad(path.getProxy(), cause);
            }
        }
    }


    /**
     * Notifies all proxy notification listeners that the given proxy pair is known to be good.
     *
     * @param proxy the known good proxy/name combination
     */
    private void notifyProxyStatusListenersProxyIsGood(ProxyAddress proxy) {
        // Checked only when assertions are enabled; both callers are synchronized.
        assert Thread.holdsLock(this);

        // Direct paths have no proxy, so no event is raised for them.
        if (proxy != null) {
            if (!proxyStatusListeners.isEmpty()) {
                ProxyStatusEvent event = new ProxyStatusEvent(this, proxy);

                for (ProxyStatusListener listener : proxyStatusListeners) {
                    listener.proxyIsGood(event);
                }
            }
        }
    }


    /**
     * Notifies all proxy notification listeners that the given proxy pair is known to be bad.
     *
     * @param proxy the known bad proxy/name combination
     * @param cause the reason for marking proxy bad
     */
    private void notifyProxyStatusListenersProxyIsBad(ProxyAddress proxy, Throwable cause) {
        assert Thread.holdsLock(this);

        if (proxy != null) {
            if (!proxyStatusListeners.isEmpty()) {
                ProxyStatusEvent event = new ProxyStatusEvent(this, proxy);

                for (ProxyStatusListener listener : proxyStatusListeners) {
                    listener.proxyIsBad(event);
                }
            }
        }
    }
}
