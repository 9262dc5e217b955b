/*
 * Embeds a Jetty server that serves a JAX-RS Application through Jersey under one sanitized base
 * path. Callers construct it, may call the setters for TLS, daemon threads, thread count,
 * acceptors, idle timeout and servlet filters, then call start once. Every setter except addFilter
 * throws once start has run. start builds the thread pool, a plain or TLS connector, a servlet
 * context holding the Jersey servlet and a quiet error handler, adds a confidential-transport
 * constraint when TLS is on, and then registers the queued filters. stop is allowed only after
 * start and shuts the server down on its first call only.
 */
package com.torrotix.air.agentrelay.rest;

import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.EnumSet;
import java.util.LinkedHashSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.ws.rs.core.Application;

import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.ErrorPageErrorHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

public class RestServer {

    /**
     * Records one addFilter call so start can hand it to the servlet context. It does not override
     * equals, so the LinkedHashSet keeps every call, repeats included, in insertion order.
     */
    private static class FilterHolder {
        Class<? extends Filter> clazz;
        String pathMatcher;
        EnumSet<DispatcherType> dispatches;

        FilterHolder(Class<? extends Filter> clazz, String pathMatcher, EnumSet<DispatcherType> dispatches) {
            this.clazz = clazz;
            this.pathMatcher = pathMatcher;
            this.dispatches = dispatches;
        }
    }

    private final InetSocketAddress addr;
    private final String basePath;
    private final Application app;

    /**
     * When keyStore is null, start serves plain HTTP. When it is set, start uses a TLS connector
     * and adds the SSL constraint.
     */
    private KeyStore keyStore;
    private String certAlias;
    private String certPassword;
    private Server server;
    private boolean started;
    private boolean stopped;
    private boolean daemon;
    /**
     * For maxThreads, acceptors and maxIdleTime, zero or a negative value means start picks its
     * own default.
     */
    private int maxThreads;
    private int acceptors;
    private int maxIdleTime;
    private LinkedHashSet<FilterHolder> filters;

    public RestServer(InetSocketAddress addr, String basePath, Application app) {
        // sanitize runs before the fields are assigned, so a null, empty or all-separator basePath
        // makes the constructor throw IllegalArgumentException. For example, //api\v1/ becomes
        // api/v1.
        basePath = sanitize(basePath);

        this.addr = addr;
        this.basePath = basePath;
        this.app = app;
        this.daemon = true;
        this.filters = new LinkedHashSet<>();
    }

    public synchronized void setSecure(KeyStore keyStore, String certAlias, String certPassword) {
        if (started) {
            throw new IllegalStateException();
        }
        this.keyStore = keyStore;
        this.certAlias = certAlias;
        this.certPassword = certPassword;
    }

    public synchronized void setDaemon(boolean daemon) {
        if (started) {
            throw new IllegalStateException();
        }
        this.daemon = daemon;
    }

    public synchronized void setMaxThreads(int maxThreads) {
        if (started) {
            throw new IllegalStateException();
        }
        this.maxThreads = maxThreads;
    }

    public synchronized void setAcceptors(int acceptors) {
        if (started) {
            throw new IllegalStateException();
        }
        this.acceptors = acceptors;
    }

    public synchronized void setMaxIdleTime(int maxIdleTime) {
        if (started) {
            throw new IllegalStateException();
        }
        this.maxIdleTime = maxIdleTime;
    }

    public synchronized void addFilter(Class<? extends Filter> clazz, String pathmatcher, EnumSet<DispatcherType> dispatches) {
        clazz.getClass();
        if (pathmatcher == null) {
            pathmatcher = "/*";
        }
        dispatches.getClass();
        filters.add(new FilterHolder(clazz, pathmatcher, dispatches));
    }

    /**
     * started is set before anything is built, so a second call throws even when the first one
     * failed partway.
     */
    public synchronized void start() {
        if (started) {
            throw new IllegalStateException();
        }
        started = true;

        // For example, maxThreads 4 gives a pool with a minimum and maximum of 4, while 0 gives 8
        // to 256 threads.
        int maxThreads = this.maxThreads;
        if (maxThreads <= 0) {
            maxThreads = 256;
        }
        int minThreads = 8;
        if (minThreads > maxThreads) {
            minThreads = maxThreads;
        }
        QueuedThreadPool pool = new QueuedThreadPool();
        pool.setDaemon(daemon);
        pool.setMinThreads(minThreads);
        pool.setMaxThreads(maxThreads);
        server = new Server(pool);
        int acceptors = this.acceptors;
        if (acceptors <= 0) {
            // The default is one acceptor per four processors, rounded up. Six processors give
            // (6+3)/4 = 2, and one processor gives 1.
            acceptors = Math.max(1, (Runtime.getRuntime().availableProcessors() + 3) / 4);
        }
        int maxIdleTime = this.maxIdleTime;
        if (maxIdleTime <= 0) {
            // The value is passed to setIdleTimeout in milliseconds, so the default is 200
            // seconds.
            maxIdleTime = 200000;
        }

        HttpConfiguration httpConfig = new HttpConfiguration();
        httpConfig.setSendServerVersion(false);

        ServerConnector connector;
        if (keyStore != null) {
            httpConfig.addCustomizer(new SecureRequestCustomizer());

            try {
                // Checking the alias here fails fast with a message that names the alias, before
                // any SSL factory is built.
                if (!keyStore.containsAlias(certAlias)) {
                    throw new RuntimeException(String.format("Certificate with alias '%s' not found in keystore.", certAlias));
                }
            }
            catch (KeyStoreException e) {
                throw new RuntimeException("Unable to check keystore for presence of SSL certificate.", e);
            }

            // configure SSL connection
            SslContextFactory.Server cf = new SslContextFactory.Server();
            cf.setKeyStore(keyStore);
            cf.setCertAlias(certAlias);
            cf.setKeyManagerPassword(certPassword);
            // Both system properties must be set when a keystore is used, since
            // propertyAsStringArray splits their values directly.
            cf.setIncludeProtocols(propertyAsStringArray("install.agentrelay.jms_proxy.enabledProtocols"));
            cf.setIncludeCipherSuites(propertyAsStringArray("install.agentrelay.jms_proxy.enabledCiphers"));
            // An empty exclude list replaces Jetty's default exclusions, so only the include list
            // decides which cipher suites are allowed.
            cf.setExcludeCipherSuites(new String[0]);

            SslConnectionFactory sslContextFactory = new SslConnectionFactory(cf, HttpVersion.HTTP_1_1.asString());
            // The SSL factory comes first, so TLS is unwrapped before bytes reach the HTTP/1.1
            // factory. Passing -1 selectors lets Jetty choose the count.
            connector = new ServerConnector(server, acceptors, -1,
                    new ConnectionFactory[]{sslContextFactory, new HttpConnectionFactory(httpConfig)});
        }
        else {
            connector = new ServerConnector(server, acceptors, -1,
                    new ConnectionFactory[]{new HttpConnectionFactory(httpConfig)});
        }
        connector.setHost(addr.getHostName());
        connector.setPort(addr.getPort());
        connector.setIdleTimeout(maxIdleTime);

        // connect the REST server to the socket
        ServletContainer jersey = new ServletContainer(ResourceConfig.forApplication(app));
        ServletHolder sh = new ServletHolder(jersey);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        context.addServlet(sh, "/" + basePath + "/*");

        ErrorPageErrorHandler errorHandler = new ErrorPageErrorHandler();
        // Error pages leave out stack traces and servlet names.
        errorHandler.setShowStacks(false);
        errorHandler.setShowServlet(false);

        context.setErrorHandler(errorHandler);

        if (keyStore != null) {
            // Require SSL for all resources
            Constraint ct = new Constraint();
            ct.setDataConstraint(Constraint.DC_CONFIDENTIAL);
            ct.setName("ssl");
            ConstraintMapping cm = new ConstraintMapping();
            cm.setConstraint(ct);
            cm.setPathSpec("/*");
            ConstraintSecurityHandler handler = new ConstraintSecurityHandler();
            handler.addConstraintMapping(cm);
            context.setSecurityHandler(handler);
        }

        // The LinkedHashSet gives back filters in the order addFilter added them, and they are
        // registered in that order.
        for (FilterHolder fh : filters) {
            context.addFilter(fh.clazz, fh.pathMatcher, fh.dispatches);
        }

        server.addConnector(connector);
        server.setHandler(context);
        try {
            server.start();
        }
        catch (Exception e) {
            // Checked exceptions from Jetty are wrapped so that start can keep a signature without
            // throws.
            throw new RuntimeException(e);
        }
    }

    public synchronized void stop() {
        if (!started) {
            throw new IllegalStateException();
        }
        // stopped is never cleared, so repeated calls do nothing after the first one.
        if (!stopped) {
            stopped = true;
            try {
                server.stop();
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    // Collapses runs of '/' and '\' into a single '/' and drops leading and trailing separators.
    private String sanitize(String path) {
        // A path that is already clean is returned as the same object, without being rebuilt.
        if (isSanitized(path)) {
            return path;
        }
        int len = path.length();
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len;) {
            char c = path.charAt(i);
            if (c != '/' && c != '\\') {
                sb.append(c);
                i++;
            }
            else {
                int j = skipSlashes(path, i);
                // The check i > 0 drops leading separators, and j < len drops trailing ones. An
                // inner run such as "a//\b" therefore becomes a single '/', giving "a/b".
                if (i > 0 && j < len) {
                    sb.append('/');
                }
                i = j;
            }
        }
        path = sb.toString();
        if (path.length() == 0) {
            throw new IllegalArgumentException("invalid path");
        }
        return path;
    }

    /**
     * Returns false on any backslash, any doubled '/', or a '/' at the first or last position. A
     * null path throws.
     */
    private boolean isSanitized(String path) {
        if (path == null) {
            throw new IllegalArgumentException("invalid path");
        }
        final int end = path.length() - 1;
        boolean sawSlash = false;
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (c == '\\') {
                return false;
            }
            else if (c == '/') {
                if (sawSlash) {
                    return false;
                }
                else if (i == 0 || i == end) {
                    return false;
                }
                else {
                    sawSlash = true;
                }
            }
            else {
                sawSlash = false;
            }
        }
        // An empty path never enters the loop, so it is rejected here instead of being treated as
        // clean.
        if (path.length() == 0) {
            throw new IllegalArgumentException("invalid path");
        }
        return true;
    }

    /**
     * Returns the index of the first character at or after i that is neither '/' nor '\', or the
     * string length if every remaining character is a separator.
     */
    private int skipSlashes(String path, int i) {
        for (; i < path.length(); i++) {
            char c = path.charAt(i);
            if (c != '/' && c != '\\') {
                return i;
            }
        }
        return i;
    }

    private String[] propertyAsStringArray(String propertyName) {
        // split keeps any spaces around the commas, so "a, b" yields " b". An unset property makes
        // getProperty return null, and the call then throws NullPointerException.
        return System.getProperty(propertyName).split(",");
    }
}
