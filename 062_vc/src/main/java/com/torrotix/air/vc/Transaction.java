/*
 * Gathers a session's dirty and deleted persistents into one versioned commit inside a Hibernate
 * transaction that is already active. The constructor records the repository's current commit as
 * the starting point. commit runs write interceptors and turns each persistent into a UTF-8 string
 * through its registered helper. It then flushes, takes the "CommitLock", numbers the new commit
 * and has a PersistentWriter build the objects to save. Whether or not it succeeds, the comment is
 * reset and the transaction is unbound from the session.
 */
package com.torrotix.air.vc;

import com.torrotix.air.vc.metadata.RecordMetadata;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class Transaction {
    
    private static final Logger log = Logger.getLogger(Transaction.class);
    
    /**
     * the session that this transaction was started from
     */
    private final Session session;
    
    /**
     * Commit number read when the transaction was created; both writer.write and writer.delete
     * receive it, not the number of the commit being built.
     */
    private final long startCommit;

    /**
     * The comment for the next commit
     */
    private String comment;

    /**
     * Instantiates a versioned configuration transaction, obtaining the current
     * commit for the configuration
     */
    Transaction(Session session) {
        this.session = session;
        this.comment = "";
        // The check runs before the commit number is read, so no Transaction can exist without an
        // active Hibernate transaction.
        if (!session.getRepository().getTxManager().isActive()) {
            throw new RuntimeException("Cannot create a versioned configuration "
                    + "transaction when there is no hibernate transaction "
                    + "active.");
        }
        Repository repository = session.getRepository();
        this.startCommit = repository.getCurrentCommit();
    }
    
    /**
     * Returns null when the session has no dirty and no deleted persistents, because nothing
     * inside the if runs. Runtime exceptions pass through unchanged and checked ones are wrapped
     * with the message "Failed to commit transaction".
     */
    public Commit commit(String username) {
        Repository repository = session.getRepository();
        PersistentWriter writer = new PersistentWriter(repository);
        Commit commit = null;
        
        Set<Persistent> dirtyPersistents = session.getDirtyPersistents();
        Set<Persistent> deletedPersistents = session.getDirtyAndDeletedPersistents();
        
        try {
            if (!dirtyPersistents.isEmpty() || !deletedPersistents.isEmpty()) {
                Map<Persistent, String> dirtyPersistentToData = new HashMap<Persistent, String>();
                Map<Persistent, String> deletedPersistentToData = new HashMap<Persistent, String>();
                
                // Interceptors run on every dirty persistent before any data string is taken, so
                // whatever they do to a persistent is reflected in its serialized data.
                for (Persistent persistent : dirtyPersistents) {
                    if (log.isDebugEnabled()) {
                        log.debug("Running interceptors for " + persistent);
                    }
                    writer.runWriteInterceptors(persistent);
                }
                
                for (Persistent p : dirtyPersistents) {
                    String data = getDataString(repository, p);
                    dirtyPersistentToData.put(p, data);
                }

                for (Persistent p : deletedPersistents) {
                    String data = getDataString(repository, p);
                    deletedPersistentToData.put(p, data);
                }

                // flush pending changes to the DB
                repository.getSession().getRepository().getTxManager().getSession().flush();
                
                // The current commit is read only after the lock is taken, so the number is
                // derived while the lock is held; for example, current commit 41 gives the new
                // commit 42.
                long timeToAcquire = repository.acquireLock("CommitLock");

                if (log.isDebugEnabled()) {
                    log.debug("Time to acquireLock: " + timeToAcquire);
                }
                
                long nextCommit = repository.getCurrentCommit() + 1L;
                commit = new Commit(nextCommit, username, getCurrentComment());
                Map<Class<?>, List<Object>> written = writer.write(commit, dirtyPersistentToData, startCommit);
    
                // Dirty flags are cleared and paths recorded only after writer.write returns; if
                // it throws, every persistent keeps its dirty flag.
                for (Persistent persistent : dirtyPersistents) {
                    PersistenceData persistenceData = persistent.getPersistenceData();
                    persistenceData.setDirty(false);
                    commit.addPathModified(persistenceData.getPath());
                    if (log.isDebugEnabled()) {
                        log.debug("Wrote persistent " + persistent + " to " + persistenceData.getPath());
                    }
                }
    
                
                Map<Class<?>, List<Object>> deleted = writer.delete(commit, deletedPersistentToData, startCommit);
    
                Map<Class<?>, List<Object>> toSaveMap = new HashMap<Class<?>, List<Object>>();
    
                for (Class<?> key : written.keySet()) {
                    toSaveMap.put(key, written.get(key));
                }
                
                // Lists from delete are appended to the write list of the same class, which
                // changes the list object returned by writer.write; classes found only in deleted
                // get their list as is.
                for (Class<?> key : deleted.keySet()) {
                    List<Object> cur = toSaveMap.get(key);
                    if (cur == null) {
                        toSaveMap.put(key, deleted.get(key));
                    }
                    else {
                        cur.addAll(deleted.get(key));
                    }
                }
                
                for (Persistent persistent : deletedPersistents) {
                    commit.addPathDeleted(persistent.getPersistenceData().getPath());
                }
                
                // save the commit first, then persistents, then metadata, then LVE
                repository.getTxManager().getSession().save(commit);
                
                for (Object obj : toSaveMap.get(PersistentRecord.class)) {
                    repository.getTxManager().getSession().save(obj);
                }
                
                for (Object obj : toSaveMap.get(RecordMetadata.class)) {
                    repository.getTxManager().getSession().save(obj);
                }
                
                for (Object obj : toSaveMap.get(LatestVersionEntry.class)) {
                    repository.getTxManager().getSession().save(obj);
                }
                
                // Removing the three classes already saved leaves only the other types, so the
                // final loop saves nothing twice.
                toSaveMap.remove(PersistentRecord.class);
                toSaveMap.remove(RecordMetadata.class);
                toSaveMap.remove(LatestVersionEntry.class);
                
                for (List<Object> objs : toSaveMap.values()) {
                    for (Object obj : objs) {
                        repository.getTxManager().getSession().save(obj);
                    }
                }
            }
        }
        catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            else {
                throw new RuntimeException("Failed to commit transaction: " + e.getMessage(), e);
            }
        }
        finally {
            // unbind even if there was an exception
            setCurrentComment("");
            // Runs after the reset of the comment, so a failed commit still leaves the session
            // without a bound transaction and the next one starts with an empty comment.
            session.unbindTransaction();
        }
        
        return commit;
    }
    
    @SuppressWarnings("unchecked")
    private String getDataString(Repository repository, Persistent p) {
        VCHelperRegistry registry = repository.getHelperRegistry();
        VCHelper<Persistent> helper = registry.getHelper((Class<Persistent>) p.getClass());
        if (helper == null) {
            throw new RuntimeException("No helper registered for class " + p.getClass());
        }
        
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            helper.write(p, output);
            output.close();
            String data = output.toString("UTF-8");
            return data;
        }
        catch (Exception e) {
            throw new RuntimeException("Unable to write persistent to a string", e);
        }        
    }
    
    /**
     * Commits the transaction and closes the session
     */
    public Commit commitAndEnd(String username) {
        // The session is closed even when commit throws, and the exception still reaches the
        // caller.
        Commit result;
        try {
            result = commit(username);
        }
        finally {
            session.close();
        }
        return result;
    }

    /**
     * Gets whether there is an active transaction being managed
     */
    public boolean isActive() {
        return session.getRepository().getTxManager().isActive();
    }

    /**
     * Gets the current comment for the transaction
     * @return the current comment
     */
    public String getCurrentComment() {
        return comment;
    }

    /**
     * Sets the current comment for the transaction
     * @param comment
     *            The comment to set, null is ignored
     */
    public void setCurrentComment(final String comment) {
        // Because null is ignored, the reset in commit uses "" instead of null.
        if (comment != null) {
            this.comment = comment;
        }
    }

}
