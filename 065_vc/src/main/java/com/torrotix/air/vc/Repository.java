/*
 * Central handle for version-control work: it holds the transaction manager, helper registry and
 * configuration, keeps one Session per thread, and owns a daemon thread running a
 * RecordMetadataService created over itself. start runs the pre-start metadata generators on the
 * caller's thread, then launches that thread; shutdown only signals the service, while
 * awaitShutdown also waits for the thread. acquireLock and getCurrentCommit query through whatever
 * session the transaction manager currently supplies.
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
     * Holds at most one Session per thread; createSession refuses to replace one, so a thread must
     * call unbindSession before creating another.
     */
    private ThreadLocal<Session> sessions = new ThreadLocal<Session>();
    private Thread metadataThread;

    private RecordMetadataService recordMetadataService;

    @Deprecated
    public Repository(TxManager txManager, VCHelperRegistry helperRegistry) {
        // The three-argument constructor replaces a null configuration with a default
        // VCConfiguration.
        this(txManager, helperRegistry, null);
    }

    public Repository(TxManager txManager, VCHelperRegistry helperRegistry, VCConfiguration configuration) {
        this.txManager = txManager;
        this.helperRegistry = helperRegistry;
        if (configuration == null) {
            configuration = new VCConfiguration();
        }
        this.configuration = configuration;
        this.recordMetadataService = new RecordMetadataService(this);
        this.metadataThread = new Thread(recordMetadataService, "RecordMetadataService");
        // Created here but started only in start; as a daemon it does not keep the JVM alive.
        this.metadataThread.setDaemon(true);
    }

    public TxManager getTxManager() {
        return txManager;
    }

    public long acquireLock(String name) {
        long start = System.currentTimeMillis();
        // Loading the CommitLock row with UPGRADE takes a database row lock, blocking while
        // another transaction holds it; the return value is that wait in milliseconds.
        txManager.getSession().get(CommitLock.class, name, LockOptions.UPGRADE);
        long duration = System.currentTimeMillis() - start;
        return duration;
    }

    public long getCurrentCommit() {
        SQLQuery query = txManager.getSession().createSQLQuery("select max(id) as id from vc_commit");
        query.addScalar("id", new LongType());

        long result = 0;
        Object queryResult = query.uniqueResult();
        // max(id) over an empty vc_commit table yields null, so 0 is returned when no commit
        // exists yet.
        if (queryResult != null) {
            result = (Long) queryResult;
        }

        return result;
    }

    public VCHelperRegistry getHelperRegistry() {
        return helperRegistry;
    }

    public Session createSession() {
        if (getSession() != null) {
            throw new UnsupportedOperationException("Can't create a session while one " +
                    "is already open for this thread.");
        }
        Session session = new Session(this);
        sessions.set(session);
        return session;
    }

    public Session getSession() {
        return sessions.get();
    }

    public void unbindSession() {
        sessions.set(null);
    }

    public VCConfiguration getConfiguration() {
        return configuration;
    }

    public void shutdown() {
        recordMetadataService.shutdown();
    }

    public void start() {
        recordMetadataService.runPreStartMetadataGenerators();
        metadataThread.start();
    }

    /**
     * Signals shutdown, then waits for the metadata thread; an interrupt may return before the
     * thread has exited, with the caller's interrupt status set again.
     */
    public void awaitShutdown() {
        shutdown();
        try {
            metadataThread.join();
        }
        catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }
}
