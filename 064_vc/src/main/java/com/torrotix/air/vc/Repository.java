package com.torrotix.air.vc;

import com.torrotix.air.halock.HALockManager;
import com.torrotix.air.vc.metadata.RecordMetadataService;
import com.torrotix.persistence.hibernate.TxManager;

import org.hibernate.LockOptions;
import org.hibernate.SQLQuery;
import org.hibernate.type.LongType;

/**
 * Holds one Session per thread and owns the background thread that runs the RecordMetadataService.
 */
public class Repository {
    private TxManager txManager;
    private VCHelperRegistry helperRegistry;
    private VCConfiguration configuration;
    private HALockManager haLockManager;

    private ThreadLocal<Session> sessions = new ThreadLocal<Session>();
    
    private Thread metadataThread;
    private RecordMetadataService recordMetadataService;
    
    public Repository(TxManager txManager, VCHelperRegistry helperRegistry, 
                      VCConfiguration configuration, HALockManager haLockManager) {
        this.txManager = txManager;
        this.helperRegistry = helperRegistry;
        this.haLockManager = haLockManager;
        if (configuration == null) {
            configuration = new VCConfiguration();
        }
        this.configuration = configuration;
        recordMetadataService = new RecordMetadataService(this);
        // Created as a daemon so it never keeps the JVM alive, but it is not started until start()
        // is called.
        metadataThread = new Thread(recordMetadataService, "RecordMetadataService");
        metadataThread.setDaemon(true);
    }
    
    public TxManager getTxManager() {
        return txManager;
    }
    
    /**
     * Attempts to acquire an exclusive transactional lock with the given name.
     * Has the side effect of blocking the current transaction until the lock is 
     * acquired.
     * @return the amount of time taken to acquire the lock (in ms).
     */
    public long acquireLock(String name) {
        long start = System.currentTimeMillis();
        
        // UPGRADE makes Hibernate select the CommitLock row for update, so the row lock is held
        // until the current transaction ends. The returned entity is discarded because only the
        // lock matters.
        txManager.getSession().get(CommitLock.class, name, LockOptions.UPGRADE);
        
        long duration = System.currentTimeMillis() - start;
        
        return duration;
    }
    
    /**
     * @return the auto generated id for the current commit.  Returns 0 if there is no previous commit.
     */
    public long getCurrentCommit() {
        SQLQuery query = txManager.getSession().createSQLQuery("select max(id) as id from vc_commit");
        
        query.addScalar("id", new LongType());
        
        long result = 0;
        
        // max(id) yields null on an empty vc_commit table, so the result stays 0.
        Object queryResult = query.uniqueResult();
        if (queryResult != null) {
            result = (Long) queryResult;
        }
        
        return result;
    }
    
    public VCHelperRegistry getHelperRegistry() {
        return helperRegistry;
    }
    
    public HALockManager getHaLockManager() {
        return this.haLockManager;
    }
    
    public Session createSession() {
        // Only one session may be bound per thread. Call unbindSession() before creating another
        // one.
        if (getSession() != null) {
            throw new UnsupportedOperationException(
                "Can't create a session while one is already open for this thread."
            );
        }
        
        int maxSessionSize = 0;
        if (configuration != null) {
            maxSessionSize = configuration.getMaxSessionSize();
        }
        
        Session session = new Session(this, maxSessionSize);
        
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
    
    public void start() throws InterruptedException {
        // This runs on the calling thread and must finish before the background thread starts.
        // Calling start() twice throws IllegalThreadStateException from Thread.start.
        recordMetadataService.runPreStartMetadataGenerators();
        
    	//start the update thread after the pre-start generators are run
    	metadataThread.start();
    }

	public void awaitShutdown() {
		this.shutdown();
		
		try {
			// If start() was never called, the thread is not alive and join returns at once. An
			// interrupt ends the wait early; the thread's interrupt status is set again.
			this.metadataThread.join();
		} 
		catch (InterruptedException e) {
			//So we don't throw a checked exception
			Thread.currentThread().interrupt();
		}
	}
}
