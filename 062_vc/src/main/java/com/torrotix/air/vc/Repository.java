/*
 * Ties together the TxManager, the helper registry, the configuration, a per-thread
 * version-control Session, and a background RecordMetadataService thread. The constructor only
 * creates the metadata thread; start() launches it, shutdown() signals the service, and
 * awaitShutdown() signals and then waits for the thread to end. Sessions are bound per thread:
 * createSession refuses while one is bound, and unbindSession clears the binding.
 */
package com.torrotix.air.vc;

import com.torrotix.air.vc.metadata.RecordMetadataService;
import com.torrotix.persistence.hibernate.TxManager;

import org.hibernate.LockOptions;
import org.hibernate.SQLQuery;
import org.hibernate.type.LongType;

public class Repository {

    private TxManager txManager;

    private VCHelperRegistry helperRegistry;

    private VCConfiguration configuration;

    /**
     * Each thread sees only its own Session; a binding stays until unbindSession is called on that
     * thread.
     */
    private ThreadLocal<Session> sessions = new ThreadLocal<Session>();

    private Thread metadataThread;

    private RecordMetadataService recordMetadataService;

    @Deprecated
    public Repository(TxManager txManager, VCHelperRegistry helperRegistry) {
        this(txManager, helperRegistry, null);
    }

    public Repository(TxManager txManager,
            VCHelperRegistry helperRegistry,
            VCConfiguration configuration) {
        this.txManager = txManager;
        this.helperRegistry = helperRegistry;
        // A null configuration, which the deprecated constructor always passes, is replaced by a
        // default VCConfiguration.
        if (configuration == null) {
            configuration = new VCConfiguration();
        }
        this.configuration = configuration;

        this.recordMetadataService = new RecordMetadataService(this);
        this.metadataThread = new Thread(recordMetadataService,
                "RecordMetadataService");
        // As a daemon, the metadata thread does not keep the JVM running.
        this.metadataThread.setDaemon(true);
    }

    public TxManager getTxManager() {
        return txManager;
    }

    public long acquireLock(String name) {
        long start = System.currentTimeMillis();
        // With LockOptions.UPGRADE, Hibernate loads the named CommitLock with a pessimistic write
        // lock, so the call can block while another transaction holds it; the returned value is
        // the wait in milliseconds.
        txManager.getSession().get(CommitLock.class, name,
                LockOptions.UPGRADE);
        long duration = System.currentTimeMillis() - start;
        return duration;
    }

    public long getCurrentCommit() {
        SQLQuery query = txManager.getSession().createSQLQuery(
                "select max(id) as id from vc_commit");
        query.addScalar("id", new LongType());
        long result = 0;
        // max(id) gives a null result when vc_commit is empty, in which case 0 is returned.
        Object queryResult = query.uniqueResult();
        if (queryResult != null) {
            result = (Long) queryResult;
        }
        return result;
    }

    public VCHelperRegistry getHelperRegistry() {
        return helperRegistry;
    }

    public Session createSession() {
        // Only one Session may be bound per thread; call unbindSession first to create another.
        if (getSession() != null) {
            throw new UnsupportedOperationException(
                    "Can't create a session while one is already open for this thread.");
        }

        Session session = new Session(this);
        sessions.set(session);
        return session;
    }

    public Session getSession() {
        return sessions.get();
    }

    public void unbindSession() {
        // This only clears the thread's binding and does nothing else to the Session object.
        this.sessions.set(null);
    }

    public VCConfiguration getConfiguration() {
        return configuration;
    }

    public void shutdown() {
        // This only signals the service; awaitShutdown also waits for the thread to finish.
        this.recordMetadataService.shutdown();
    }

    public void start() {
        this.metadataThread.start();
    }

    /**
     * Signals shutdown, then waits for the metadata thread. An interrupt ends the wait early and
     * is not rethrown; the thread's interrupt status is set again.
     */
    public void awaitShutdown() {
        shutdown();
        try {
            // If start() was never called, the thread is not alive and join returns immediately.
            this.metadataThread.join();
        }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

}
