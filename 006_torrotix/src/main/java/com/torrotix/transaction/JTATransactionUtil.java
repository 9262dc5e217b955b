/*
 * Drives JTA transactions obtained from JNDI. The constructor looks up the container's
 * TransactionManager and UserTransaction. begin, commit, rollback and status go through the
 * UserTransaction, while enlistment, synchronization and data binding go through the thread's
 * Transaction from the TransactionManager. commit runs the pre-commit hooks, commits, polls for up
 * to about five seconds until the status reads no-transaction, then runs the post-commit hooks.
 * Hooks live in per-instance sets shared by every thread using the instance, while bindToAll also
 * keeps values in a static per-thread map.
 */
package com.torrotix.transaction;

import com.torrotix.persistence.PersistenceException;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;
import javax.transaction.xa.XAResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Implementation of a TransactionUtil that can enlist resources
 * in the global JTA/XA transaction.
 */
public class JTATransactionUtil implements TransactionUtil {
    /*
     * Class Data
     */
    private static final String USER_TRANSACTION_NAME =
        "java:comp/UserTransaction";
    
    private static final String TRANSACTION_MANAGER_NAME =
        "java:comp/TransactionManager";
    
    private static final Logger log =
        LoggerFactory.getLogger(JTATransactionUtil.class);    
    
    /**
     * Each thread gets its own HashMap on its first get, shared by every instance of this class
     * used on that thread. Nothing in this class clears it.
     */
    private static ThreadLocal txDataMap =
        new ThreadLocal() {
        @Override
        synchronized protected Object initialValue() {
            return new HashMap<String, Object>();
        }
    };

    /**
     * Insertion-ordered and duplicate-free, so hooks run in the order first added and a Runnable
     * added twice runs once per commit. Nothing here removes hooks, so each one runs at every
     * later commit on this instance.
     */
    private final Set<Runnable> preCommitHooks = new LinkedHashSet<Runnable>();
    private final Set<Runnable> postCommitHooks = new LinkedHashSet<Runnable>();

    /*
     * Instance Data.
     */
    private TransactionManager transactionManager;
    private UserTransaction userTransaction;

    /*
     * (non-Javadoc)
     * @see com.torrotix.transaction.TransactionUtil#addPreCommitHook()
     */
    @Override
    public void addPreCommitHook(Runnable r) {
        // Locks the same set that commit iterates, so an add from another thread during a commit
        // waits until the iteration finishes.
        synchronized (preCommitHooks) {
            preCommitHooks.add(r);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.torrotix.transaction.TransactionUtil#addPostCommitHook()
     */
    @Override
    public void addPostCommitHook(Runnable r) {
        synchronized (postCommitHooks) {
            postCommitHooks.add(r);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.torrotix.transaction.TransactionUtil#addTransientPostCommitHook()
     */
    @Override
    public void addTransientPostCommitHook(TransientPostCommitHook r) {
        // Always throws, so transient hooks are not supported by this implementation.
        throw new UnsupportedOperationException("The addTransientPostCommitHook method is not currently impelemented.");
    }


    /*
     * Constructor.
     */
    JTATransactionUtil() throws NamingException {
        /*
         * Look up the JTA objects from JNDI.
         */
        Context context =
            new InitialContext();
        
        // Both lookups run eagerly, so construction fails with NamingException if either name is
        // unbound. A bound object of another type fails the cast with ClassCastException.
        transactionManager =
            (TransactionManager) context.lookup(TRANSACTION_MANAGER_NAME);
        userTransaction =
            (UserTransaction) context.lookup(USER_TRANSACTION_NAME);
    }

    /*
     * Accessor for the user transaction.
     */
    public UserTransaction getUserTransaction() {
        return userTransaction;
    }

    /*
     * Accessor for the transaction manager.
     */
    public TransactionManager getTransactionManager() {
        return transactionManager;
    }

    /*
     * Enlists the resource in the current XA transaction, beginning one if necessary.
     */
    public boolean enlistXAResource(XAResource resource)
        throws PersistenceException {
        // begin is a no-op when a transaction is already running, so the resource joins the
        // existing transaction; otherwise a new one is started first.
        try {
            if (log.isDebugEnabled()) {
                log.debug("Enlisting resource '" + resource.toString() + "' in XA transaction.");
            }

            /* Start the transaction if necessary. */
            this.begin();

            Transaction tx = this.getJTATransaction();
            // The boolean from enlistResource is returned unchanged; a false result is not turned
            // into an exception.
            return tx.enlistResource(resource);
        }
        catch (PersistenceException e) {
            throw e;
        }
        catch (Exception e) {
            throw new PersistenceException(e);
        }
    }
    
    /*
     * Delists the resource from the current XA transaction.
     */
    public boolean delistXAResource(XAResource resource, int flags)
        throws PersistenceException {
        
        try {
            if (log.isDebugEnabled()) {
                log.debug("Delisting resource '" + resource.toString() + "' from XA transaction.");
            }

            // No transaction is begun here. JTA's getTransaction returns null when the thread has
            // none, and the resulting NullPointerException is wrapped in PersistenceException.
            Transaction tx = this.getJTATransaction();
            return tx.delistResource(resource, flags);
        }
        catch (PersistenceException e) {
            throw e;
        }
        catch (Exception e) {
            throw new PersistenceException(e);
        }
    }

    /*
     * Returns the transaction associated with the current thread.
     */
    public Transaction getJTATransaction() throws PersistenceException {
        // Failures from the TransactionManager, such as SystemException, are wrapped in
        // PersistenceException, while an existing PersistenceException passes through unwrapped;
        // the same pattern repeats across this class.
        try {
            TransactionManager txm = this.getTransactionManager();
            Transaction tx = txm.getTransaction();
            return tx;
        }
        catch (PersistenceException e) {
            throw e;
        }
        catch (Exception e) {
            throw new PersistenceException(e);
        }
    }

    /*
     * Returns the status of the user transaction.
     */
    public int getTransactionStatus() throws PersistenceException {
        try {
            UserTransaction utx = this.getUserTransaction();
            return utx.getStatus();
        }
        catch (PersistenceException e) {
            throw e;
        }
        catch (Exception e) {
            throw new PersistenceException(e);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.torrotix.transaction.TransactionUtil#isActive()
     */
    @Override
    public boolean isActive() throws PersistenceException {
        try {
            // Only STATUS_ACTIVE counts. A transaction marked for rollback, or one that is
            // preparing or committing, reports false.
            return (this.getTransactionStatus() == Status.STATUS_ACTIVE);
        }
        catch (PersistenceException e) {
            throw e;
        }
        catch (Exception e) {
            throw new PersistenceException(e);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.torrotix.transaction.TransactionUtil#begin()
     */
    @Override
    public void begin() throws PersistenceException {
        try {
            UserTransaction utx = this.getUserTransaction();
            // Begins only when the thread has no transaction. Any other status, including
            // marked-rollback, is left as it is without error, so nested begin calls join the
            // outer transaction.
            if (utx.getStatus() == Status.STATUS_NO_TRANSACTION) {
                utx.begin();
                if (log.isDebugEnabled()) {
                    log.debug("BEGIN TRANSACTION [Thread-" + Thread.currentThread().getId() + "]");
                }
            }
        }
        catch (PersistenceException e) {
            throw e;
        }
        catch (Exception e) {
            throw new PersistenceException(e);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.torrotix.transaction.TransactionUtil#commit()
     */
    @Override
    public void commit() throws PersistenceException {
        try {
            // Pre-commit hooks run inside the try. If one throws, commit is never called, the
            // transaction stays open, and an exception that is not a PersistenceException is
            // wrapped.
            synchronized (preCommitHooks) {
                for (Runnable r : preCommitHooks) {
                    r.run();
                }
            }
            
            UserTransaction utx = this.getUserTransaction();
            utx.commit();

            if (log.isDebugEnabled()) {
                log.debug("COMMIT TRANSACTION [Thread-" + Thread.currentThread().getId() + "]");
            }

            /*
             * Wait until the transaction is committed. We wait for any
             * synchronizations to complete and the transaction to go from
             * active to no_transaction before we can continue.
             */
            try {
                int status = utx.getStatus();
                if (status != Status.STATUS_NO_TRANSACTION) {
                    // With a 5000 ms window and 500 ms sleeps, the loop checks the status at most
                    // about ten times. It stops early on no-transaction or a thread interrupt.
                    // Timing out is not an error, and commit goes on to the post-commit hooks.
                    long waitTime = 5000L;
                    long currentTime = System.currentTimeMillis();
                    long timeOutTime = currentTime + waitTime;
                    do {
                        Thread.sleep(500L);
                        currentTime = System.currentTimeMillis();
                        status = this.getTransactionStatus();
                        if (log.isDebugEnabled()) {
                            log.debug("TRANSACTION STATUS = '" + status + "', [Thread-" + Thread.currentThread().getId() + "].");
                        }
                    }
                    // The do-while always sleeps at least once, because the first check already
                    // found the thread still associated with a transaction.
                    while (!Thread.currentThread().isInterrupted() &&
                           currentTime < timeOutTime &&
                           status != Status.STATUS_NO_TRANSACTION);
                }
            }
            catch (InterruptedException e) {
                // Restores the interrupt flag that sleep cleared, so callers still see the
                // interruption; the commit itself has already returned by this point.
                Thread.currentThread().interrupt();
                if (log.isDebugEnabled()) {
                    log.debug("Thread interrupted while waiting for transaction to commit.");
                }
                if (log.isWarnEnabled()) {
                    if (this.getTransactionStatus() != Status.STATUS_NO_TRANSACTION) {
                        log.warn("Thread-" + Thread.currentThread().getId() + ", was" +
                                 "interrupted while waiting for transaction cleanup.");
                    }
                }
            }
        }
        catch (PersistenceException e) {
            throw e;
        }
        catch (Exception e) {
            throw new PersistenceException(e);
        }
        
        // Post-commit hooks run only after commit returned without exception, and outside the try.
        // An exception from a hook therefore propagates unwrapped even though the transaction is
        // committed, and the later hooks are skipped.
        synchronized (postCommitHooks) {
            for (Runnable r : postCommitHooks) {
                r.run();
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.torrotix.transaction.TransactionUtil#rollback()
     */
    @Override
    public void rollback() throws PersistenceException {
        try {
            UserTransaction utx = this.getUserTransaction();
            // JTA rollback throws IllegalStateException when no transaction is associated with the
            // thread; that is wrapped in PersistenceException like any other failure.
            utx.rollback();
        }
        catch (PersistenceException e) {
            throw e;
        }
        catch (Exception e) {
            throw new PersistenceException(e);
        }

        // If we get here the rollback has succeeded, log the fact.
        if (log.isDebugEnabled()) {
            log.debug("ROLLBACK TRANSACTION [Thread-" + Thread.currentThread().getId() + "]");
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.torrotix.transaction.TransactionUtil#rollback(java
     * .lang.Exception)
     */
    @Override
    public void rollback(Exception e) throws PersistenceException {
        // Always ends by throwing. Rollback failures are only logged, so the caller's original
        // exception is the one reported, not the rollback error.
        try {
            this.rollback();
        }
        catch (Exception rbe) {
            // Log the rollback exception but ignore it.
            if (log.isErrorEnabled()) {
                log.error("ROLLBACK TRANSACTION FAILED! [Thread-" + Thread.currentThread().getId() + "]: " + rbe.toString(), rbe);
            }
        }

        /*
         * Re-throw the original exception. If it is a PersistenceException
         * throw it raw, otherwise wrap it in a PersistenceException.
         */
        if (e instanceof PersistenceException) {
            // For example, a PersistenceException passes through as it is, while an SQLException
            // becomes the cause of a new PersistenceException.
            throw (PersistenceException) e;
        }
        else {
            throw new PersistenceException(e);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.torrotix.transaction.TransactionUtil#registerSychronization
     * (javax.transaction.Synchronization)
     */
    @Override
    public void registerSychronization(Synchronization s)
        throws PersistenceException {
        try {
            Transaction tx = this.getJTATransaction();
            tx.registerSynchronization(s);
        }
        catch (IllegalStateException e) {
            // IllegalStateException, which JTA raises when the transaction does not accept
            // synchronizations, propagates raw. Others, such as RollbackException for a
            // rollback-only transaction, are wrapped.
            throw e;
        }
        catch (Exception e) {
            throw new PersistenceException(e);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.torrotix.transaction.TransactionUtil#bind(java.lang.String, java.lang.Object)
     */
    @Override
    public void bind(String key, Object value) {
        // Keys are scoped to the thread's current JTA Transaction, looked up again on every call,
        // as in unbind and get; no transaction is begun here.
        Transaction tx = this.getJTATransaction();
        TransactionBoundDataSynchronization.bind(tx, key, value);
    }
    
    /*
     * (non-Javadoc)
     * @see com.torrotix.transaction.TransactionUtil#unbind(java.lang.String)
     */
    @Override
    public Object unbind(String key) {
        Transaction tx = this.getJTATransaction();
        return TransactionBoundDataSynchronization.unbind(tx, key);
    }
    
    /*
     * (non-Javadoc)
     * @see com.torrotix.transaction.TransactionUtil#get(java.lang.String)
     */
    @Override
    public Object get(String key) {
        Transaction tx = this.getJTATransaction();
        return TransactionBoundDataSynchronization.get(tx, key);
    }
    
    /*
     * (non-Javadoc)
     * @see com.torrotix.transaction.TransactionUtil#bindToAll(java.lang.String, java.lang.Object)
     */
    @Override
    public void bindToAll(String key, Object value) {
        // Stores the value both in the thread-local map and in the current transaction, so it
        // stays readable from getTxDataMap apart from the transaction binding.
        Map<String, Object> txData = getTxDataMap();
        txData.put(key, value);
        bind(key, value);
    }

    /*
     * (non-Javadoc)
     * @see com.torrotix.transaction.TransactionUtil#unbindFromAll(java.lang.String)
     */
    @Override
    public void unbindFromAll(String key) {
        // The thread-local removal happens first, so it takes effect even if unbind then fails.
        Map<String, Object> txData = getTxDataMap();
        txData.remove(key);
        unbind(key);
    }
    
    
    /**
     * Returns the calling thread's live map, so changes made through it are the same entries that
     * bindToAll and unbindFromAll modify.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getTxDataMap() {
        return (Map<String, Object>) txDataMap.get();
    }

    /*
     * (non-Javadoc)
     * @see com.torrotix.transaction.TransactionUtil#getTransaction()
     */
    @Override
    public Object getTransaction() throws PersistenceException {
        try {
            // Same result as getJTATransaction, typed as Object.
            return this.getJTATransaction();
        }
        catch (PersistenceException e) {
            throw e;
        }
        catch (Exception e) {
            throw new PersistenceException(e);
        }
    }
}
