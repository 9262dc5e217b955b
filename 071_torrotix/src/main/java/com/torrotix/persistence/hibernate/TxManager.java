/*
 * Keeps each thread's Hibernate session and transaction in a ThreadLocal TxState, driven by paired
 * begin/commit/end calls. A TxState counts nesting depth and records whether the current level
 * committed and whether any inner level ended uncommitted. Only at depth 1 does commit reach the
 * Hibernate transaction and end close the session. forceBegin chains the previous TxState as
 * suspended, so the states form a per-thread stack that close unwinds one entry at a time. Queued
 * work lives on the TxState and runs from close after the thread's state is restored.
 */
package com.torrotix.persistence.hibernate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Runs one Hibernate session and transaction per thread. begin/commit/end nest: an inner begin
 * joins the thread's transaction, only the outermost commit commits, and an end without a commit
 * rolls back (an inner one marks the whole transaction for rollback). forceBegin starts a
 * transaction of its own and suspends the thread's current one until the matching forceEnd.
 * Post-commit work runs after a committed transaction has ended, finally work after every end.
 */
public class TxManager implements TxManagerReference, SessionLookup {
    private static final Logger log = Logger.getLogger(TxManager.class);

    private final SessionFactory sessionFactory;
    private final ThreadLocal<TxState> current = new ThreadLocal<TxState>();

    public TxManager(SessionFactory sessionFactory) {
        if (sessionFactory == null) {
            throw new NullPointerException("sessionFactory");
        }
        this.sessionFactory = sessionFactory;
    }

    @Override
    public TxManager getTxManager() {
        return this;
    }

    public void begin() {
        TxState state = current.get();
        if (state == null) {
            forceBegin();
        }
        else {
            // Joining only counts the level; the session and transaction stay those of the
            // outermost begin.
            state.depth++;
        }
    }

    public void forceBegin() {
        Session session = sessionFactory.openSession();
        try {
            // The previous state, or null, is read before set and becomes the suspended one; a
            // failing beginTransaction closes the new session instead of leaving it open.
            current.set(new TxState(session, session.beginTransaction(), current.get()));
        }
        catch (RuntimeException e) {
            session.close();
            throw e;
        }
    }

    public void commit() {
        TxState state = getActiveTxState();
        if (state.depth == 1) {
            if (state.rollbackOnly) {
                throw new IllegalStateException("Transaction was marked for rollback by an inner end()");
            }
            state.tx.commit();
        }
        // At an inner level this only records that the level committed, which the matching end()
        // checks.
        state.committed = true;
    }

    public void end() {
        TxState state = getActiveTxState();
        if (state.depth > 1) {
            // Example: begin, begin, end, commit leaves rollbackOnly true, so the outer commit
            // throws and the outer end rolls back. Resetting committed makes the next inner level
            // start uncommitted.
            state.rollbackOnly |= !state.committed;
            state.committed = false;
            state.depth--;
        }
        else {
            close(state);
        }
    }

    public void forceEnd() {
        close(getActiveTxState());
    }

    public boolean isActive() {
        return current.get() != null;
    }

    @Override
    public Session getSession() {
        return getActiveTxState().session;
    }

    public void queuePostCommitWork(Runnable work) {
        getActiveTxState().postCommitWork.add(work);
    }

    public void queueFinallyWork(Runnable work) {
        getActiveTxState().finallyWork.add(work);
    }

    /**
     * @return the state of the thread's transaction, or null when none is active
     */
    public TxState getTxState() {
        return current.get();
    }

    private TxState getActiveTxState() {
        TxState state = current.get();
        if (state == null) {
            throw new IllegalStateException("No transaction is active");
        }
        return state;
    }

    private void close(TxState state) {
        // Depth 1 is required, so forceEnd on a nested level rolls back even after an inner
        // commit.
        boolean committed = state.committed && state.depth == 1;
        try {
            if (!committed && state.tx.isActive()) {
                state.tx.rollback();
            }
        }
        catch (RuntimeException e) {
            // A failed rollback is logged, not thrown, so the session is still closed and the
            // suspended state restored.
            log.error("Rollback failed", e);
        }
        finally {
            state.session.close();
            current.set(state.suspended);
        }
        // Work runs after the thread's state is restored, so a task that calls begin opens or
        // joins the outer transaction, not this closed one; post-commit work runs before finally
        // work.
        if (committed) {
            run(state.postCommitWork);
        }
        run(state.finallyWork);
    }

    private void run(List<Runnable> works) {
        for (Runnable work : works) {
            try {
                work.run();
            }
            catch (RuntimeException e) {
                // Logging each task's RuntimeException lets the remaining tasks still run.
                log.error("Queued transaction work failed", e);
            }
        }
    }

    /**
     * The session, transaction and queued work of one thread's transaction.
     */
    public static class TxState {
        private final Session session;
        private final Transaction tx;
        private final TxState suspended;
        private final List<Runnable> postCommitWork = new ArrayList<Runnable>();
        private final List<Runnable> finallyWork = new ArrayList<Runnable>();
        /**
         * Created by the first initSessionLocalMap; getSessionLocalMap returns null until then.
         */
        private Map<SessionLocal<?>, Object> sessionLocalMap;
        private int depth = 1;
        private boolean committed;
        private boolean rollbackOnly;

        TxState(Session session, Transaction tx, TxState suspended) {
            this.session = session;
            this.tx = tx;
            this.suspended = suspended;
        }

        public boolean isSessionLocalStorageActive() {
            return session.isOpen();
        }

        public Map<SessionLocal<?>, Object> initSessionLocalMap() {
            if (sessionLocalMap == null) {
                sessionLocalMap = new HashMap<SessionLocal<?>, Object>();
            }
            return sessionLocalMap;
        }

        public Map<SessionLocal<?>, Object> getSessionLocalMap() {
            return sessionLocalMap;
        }
    }
}
