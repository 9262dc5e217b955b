/*
 * Wires up a standalone property service. start configures Hibernate, seeds the commit lock row,
 * builds the versioned repository, and registers the model's factories, helpers and synchronous
 * prop def listeners; it then serves two Jersey resources from Jetty. Every request under the REST
 * path passes through TransactionFilter, which opens a database transaction and a repository
 * transaction around the resource call and commits both before any response body leaves the
 * server. start returns the running server, and main blocks on it until it stops.
 */
package com.torrotix.air.property;

import com.torrotix.air.property.prop_def.PropDefCreatedListener;
import com.torrotix.air.property.prop_def.PropDefDefaultValueListener;
import com.torrotix.air.property.prop_def.PropDefDeletedListener;
import com.torrotix.air.property.prop_def.http.HttpPropInfo;
import com.torrotix.air.property.prop_def.scripted.ScriptedPropInfo;
import com.torrotix.air.property.web.rest.PropSheetDefResource;
import com.torrotix.air.property.web.rest.PropSheetResource;
import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.EventService;
import com.torrotix.air.vc.Commit;
import com.torrotix.air.vc.CommitLock;
import com.torrotix.air.vc.CommitPathEntry;
import com.torrotix.air.vc.LatestVersionEntry;
import com.torrotix.air.vc.PersistentRecord;
import com.torrotix.air.vc.Repository;
import com.torrotix.air.vc.Session;
import com.torrotix.air.vc.Transaction;
import com.torrotix.air.vc.VCConfiguration;
import com.torrotix.air.vc.VCHelperRegistry;
import com.torrotix.air.vc.metadata.RecordMetadata;
import com.torrotix.air.vc.metadata.RecordMetadataGeneratorState;
import com.torrotix.persistence.hibernate.TxManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.jettison.JettisonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.hibernate.cfg.Configuration;

/**
 * Starts the property sheet REST service: Hibernate on the database named by the settings (tables
 * made by hbm2ddl), the versioned-config repository, and Jetty serving the resources under
 * /rest/property/*. Settings (system properties): property.db.url, property.db.user,
 * property.db.password, property.port (8080), property.user (commit user when the request has
 * none).
 */
public class PropertyServer {

    public static void main(String[] args) throws Exception {
        // join blocks the main thread until the Jetty server stops.
        start(Integer.getInteger("property.port", 8080)).join();
    }

    public static Server start(int port) throws Exception {
        Configuration cfg = new Configuration();
        cfg.setProperty("hibernate.connection.url",
                System.getProperty("property.db.url", "jdbc:h2:mem:property;DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE"));
        cfg.setProperty("hibernate.connection.username", System.getProperty("property.db.user", "sa"));
        cfg.setProperty("hibernate.connection.password", System.getProperty("property.db.password", ""));
        cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect");
        // update creates missing tables and columns at startup without dropping existing data.
        cfg.setProperty("hibernate.hbm2ddl.auto", "update");
        cfg.setProperty("hibernate.cache.use_second_level_cache", "false");
        PropertyConfiguration.configurePersistentClasses(cfg);
        // These mapped classes of the versioned-config layer and the prop def info records are
        // added to the ones that configurePersistentClasses registers.
        for (Class<?> c : new Class<?>[] {Commit.class, CommitPathEntry.class, PersistentRecord.class,
                LatestVersionEntry.class, RecordMetadata.class, RecordMetadataGeneratorState.class,
                CommitLock.class, HttpPropInfo.class, ScriptedPropInfo.class}) {
            cfg.addAnnotatedClass(c);
        }
        TxManager txManager = new TxManager(cfg.buildSessionFactory());

        txManager.forceBegin();
        try {
            // Inserts the CommitLock row only when no row with that id exists, so a restart
            // against a kept database does not add it twice.
            if (txManager.getSession().get(CommitLock.class, "CommitLock") == null) {
                txManager.getSession().save(new CommitLock("CommitLock"));
            }
            txManager.commit();
        }
        finally {
            // Ends the startup transaction even if the lookup or the save throws.
            txManager.forceEnd();
        }

        VCHelperRegistry helperRegistry = new VCHelperRegistry();
        Repository repository = new Repository(txManager, helperRegistry, new VCConfiguration());
        PropertyConfiguration.configureVCHelperRegistry(helperRegistry);
        PropertyConfiguration.getInstance().setRepository(repository);
        PropertyConfiguration.getInstance().setSessionLookup(txManager);
        PropertyConfiguration.configureStandardFactories();
        // Prop def events are delivered on the sending thread, inside the request's transactions,
        // so the sheets of a definition change in the same commit as the definition.
        EventService events = new EventService() {
            public void sendEvent(Event event) {
                run(event);
            }
        };
        events.addEventListener(new PropDefCreatedListener());
        events.addEventListener(new PropDefDeletedListener());
        events.addEventListener(new PropDefDefaultValueListener());
        PropertyConfiguration.getInstance().setEventSender(events);
        // Started only after the helper registry, session lookup, factories and event sender are
        // all set on the configuration.
        repository.start();

        // The other resource classes have no HTTP methods; the two serve them as JSON helpers.
        ResourceConfig resources = new ResourceConfig(PropSheetResource.class, PropSheetDefResource.class);
        resources.register(JettisonFeature.class);
        ServletContextHandler context = new ServletContextHandler();
        // The servlet and the filter share the path mapping, so every resource call goes through
        // TransactionFilter.
        context.addServlet(new ServletHolder(new ServletContainer(resources)), "/rest/property/*");
        context.addFilter(new FilterHolder(new TransactionFilter(txManager, repository)), "/rest/property/*",
                EnumSet.of(DispatcherType.REQUEST));
        Server server = new Server(port);
        server.setHandler(context);
        server.start();
        // Returned already started; the caller decides whether to join or stop it.
        return server;
    }

    /**
     * Runs each request in a database transaction and a versioned-config transaction, committed
     * with the request's user when the request ends normally.
     */
    static class TransactionFilter implements Filter {
        private final TxManager txManager;
        private final Repository repository;

        TransactionFilter(TxManager txManager, Repository repository) {
            this.txManager = txManager;
            this.repository = repository;
        }

        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException {
            String user = ((HttpServletRequest) request).getRemoteUser();
            // The body is held back until the commit is done, so a client never sees a result
            // before it is stored.
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            // Only the output stream is replaced; status and headers set by the resource still go
            // straight to the real response.
            HttpServletResponse held = new HttpServletResponseWrapper((HttpServletResponse) response) {
                public ServletOutputStream getOutputStream() {
                    // Each call returns a new stream object, but all of them write into the same
                    // buffer.
                    return new ServletOutputStream() {
                        public void write(int b) {
                            body.write(b);
                        }

                        public boolean isReady() {
                            return true;
                        }

                        // Writes go to memory and cannot block, so isReady returns true and no
                        // write listener is needed.
                        public void setWriteListener(WriteListener writeListener) {
                        }
                    };
                }

                // Ignoring flushes keeps the real response uncommitted until the body is copied
                // after the commit.
                public void flushBuffer() {
                }
            };
            // The database transaction opens first and ends last, enclosing the repository session
            // and its transaction.
            txManager.forceBegin();
            Session session = repository.createSession();
            try {
                Transaction transaction = session.beginTransaction();
                chain.doFilter(request, held);
                // The repository transaction commits before the database one; with no remote user,
                // the property.user setting is used, admin by default.
                transaction.commitAndEnd(user != null ? user : System.getProperty("property.user", "admin"));
                txManager.commit();
            }
            finally {
                // If the chain or either commit throws, no later step in the try runs, but this
                // cleanup still does, and the held body is discarded as the exception propagates.
                session.close();
                txManager.forceEnd();
            }
            // Reached only after both commits, so a failed request sends no buffered body.
            body.writeTo(response.getOutputStream());
        }

        public void init(FilterConfig filterConfig) {
        }

        public void destroy() {
        }
    }
}
