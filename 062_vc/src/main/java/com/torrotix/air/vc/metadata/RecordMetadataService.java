package com.torrotix.air.vc.metadata;

import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.PersistentReader;
import com.torrotix.air.vc.PersistentRecord;
import com.torrotix.air.vc.Repository;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.LockOptions;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Restrictions;

/**
 * Service that scans records in a repository and associates metadata
 * to the record versions.  The generators are defined on the repository
 * configuration object; the service runs until all generators have been
 * processed or it is shut down.
 */
public class RecordMetadataService implements Runnable {
    /**
     * Milliseconds to wait between polling rounds. It can be set with the named system property
     * and defaults to 250.
     */
    public static final long THROTTLE_TIME = Long.getLong("com.torrotix.air.vc.metadata.record_metadata_service.throttle_time", 250L);
    
    private static Logger log = Logger.getLogger(RecordMetadataService.class);
    private Repository repository;
    private final Object repositorySynchronizer = new Object();
    /**
     * Read and written only while holding repositorySynchronizer.
     */
    private boolean shutdown = false;
    
    public RecordMetadataService(Repository repository) {
        this.repository = repository;
    }
    
    /**
     * Each round waits up to THROTTLE_TIME, then processes at most one batch for one generator
     * state. The method returns on interrupt, on shutdown, or once no generator state is
     * incomplete. A failed batch is logged and rethrown, which ends this run.
     */
    @Override
    public void run() {
        TxManager txman = repository.getTxManager();
        
        initializeGeneratorState();
        
        while (true) {
            synchronized (repositorySynchronizer) {
                // loop and wait until we are explicitly woken by another thread or wait times out
                try {
                    // wait releases the monitor, so shutdown() can set the flag and end the wait
                    // early. If shutdown() was called while a batch was running, the flag is seen
                    // at most one throttle period later.
                    repositorySynchronizer.wait(THROTTLE_TIME);
                }
                catch (InterruptedException e) {
                    // if we are interrupted, exit normally
                    return;
                }
                
                // if we were woken up and our flag is set to shutdown, exit as well
                if (shutdown) {
                    return;
                }
            }
            
            // try to get a lock on the next generator state that needs to be processed
            final UUID lockedGeneratorStateId = acquireGeneratorStateLock();
            
            // begin the transaction even if the lockedGeneratorStateId is null
            txman.forceBegin();
            
            try {
                // A null id means either all work is done, or every incomplete state is locked by
                // another thread. The continue still passes through the finally below, so the
                // forced transaction is always ended.
                if (lockedGeneratorStateId == null) {                    
                    // This count includes states locked elsewhere, so the thread keeps polling
                    // until those finish too.
                    if (getIncompleteMetadataGenerators().isEmpty()) {
                        log.info("All versioned metadata generators have been processed.");
                        // no more work to do, exit out of the run method
                        return;
                    }
                    // otherwise, there are still incomplete metadata generator tasks, so loop around
                    // so that it can be attempted to lock again.
                    continue;
                }
                
                // queue work on the TxManager to release the generator state lock
                // once this transaction finishes
                txman.queueFinallyWork(new Runnable() {
                    // Runs in its own forced transaction and reloads the state with a row lock.
                    // This clears the locked flag with a commit separate from the batch's commit.
                    public void run() {
                        txman.forceBegin();
                        try {
                            RecordMetadataGeneratorState generatorState = getGeneratorState(lockedGeneratorStateId);
                            generatorState.setLocked(false);
                            txman.commit();
                        }
                        finally {
                            txman.forceEnd();
                        }
                    }
                });
                
                RecordMetadataGeneratorState generatorState = getGeneratorState(lockedGeneratorStateId);
                processGenerator(generatorState);
                
                // Saves the batch's metadata together with the advanced newestScannedCommit.
                // Either both are kept or neither is.
                txman.commit();
            }
            catch (Exception e) {
                log.error(e.getMessage(), e);
                throw new RuntimeException(e.getMessage(), e);
            }
            finally {
                txman.forceEnd();
            }
        }
    }
        
    /**
     * Processes the initial state for the generators.  If a listed generator
     * doesn't have a state created for it, it creates a new one starting
     * at the current commit.
     * 
     * If the generator version has changed from the version already registered
     * to the database, it is assumed every record must be processed again, so the
     * scan is reset to run from commit 0 up to the current commit.
     */
    protected void initializeGeneratorState() {
        // The whole setup runs in one transaction, so a failure leaves no partially registered
        // states.
        TxManager txman = repository.getTxManager();

        // set up all repository generator state in one transaction
        txman.forceBegin();
        try {
            long currentCommit = repository.getCurrentCommit();

            Map<String, RecordMetadataGeneratorState> generatorStateMap = new HashMap<String, RecordMetadataGeneratorState>();

            for (RecordMetadataGeneratorState state: getAllMetadataGeneratorState()) {
                // A lock left set by a process stopped during a batch is cleared, so the state is
                // claimed again.
                state.setLocked(false);
                generatorStateMap.put(state.getMetadataGeneratorName(), state);
            }
            
            // for each generator, if it isn't registered yet, register that one
            for (RecordMetadataGenerator generator : repository.getConfiguration().getMetadataGenerators()) {
                // State is keyed by generator class name, so two configured generators of the same
                // class share one state.
                String generatorName = generator.getClass().getName();
                RecordMetadataGeneratorState generatorState = generatorStateMap.get(generatorName);
                
                if (generatorState == null) {
                    generatorState = new RecordMetadataGeneratorState(generator, currentCommit);
                    txman.getSession().save(generatorState);
                    generatorStateMap.put(generatorName, generatorState);
                    
                    log.info("Processing metadata for new generator: " + generator.getGeneratorDisplayName());
                }
                else {
                    // check to see whether or not we need to run the version upgrade again
                    if (generatorState.getMetadataGeneratorVersion() != generator.getGeneratorVersion()) {
                        // start at the beginning with this version upgrade
                        generatorState.setNewestScannedCommit(0L);
    
                        // all prior commits need to be scanned again with the new version, so set the endcommit
                        // to the current commit.
                        generatorState.setScanEndCommit(currentCommit);
                        // Records the new version, so the next start does not reset the scan
                        // again.
                        generatorState.setMetadataGeneratorVersion(generator);
                        
                        log.info("Upgrading metadata for generator: " + generator.getGeneratorDisplayName());
                    }
                }
            }
            
            txman.commit();
        }
        finally {
            txman.forceEnd();
        }
    }

    /**
     * Looks for the next metadata generator state that needs to be processed and that hasn't been 
     * locked.  If one is found, its lock flag is set under a row lock, so each generator
     * state is processed by only one thread.
     * 
     * @return the id of the selected metadata generator state, or null if no unlocked generator state
     * requires processing
     */
    private UUID acquireGeneratorStateLock() {
        // The candidate query takes no row lock, so another thread may claim the same state first.
        // The state is therefore reloaded with UPGRADE and checked again. The row lock ends at the
        // commit below; the persisted locked flag is what keeps other threads away while the batch
        // runs.
        UUID result = null;
        TxManager txman = repository.getTxManager();
        
        txman.forceBegin();
        try {
            if (log.isDebugEnabled()) {
                log.debug("Acquire Unupgraded version start ");
            }
            Criteria crit = txman.getSession().createCriteria(RecordMetadataGeneratorState.class);
            crit.add(Restrictions.eq("locked", false));
            // A state is incomplete while scanEndCommit differs from newestScannedCommit.
            crit.add(Restrictions.neProperty("scanEndCommit", "newestScannedCommit"));
            crit.setMaxResults(1);
            
            RecordMetadataGeneratorState generatorState = (RecordMetadataGeneratorState) crit.uniqueResult();
            if (generatorState != null) {
                if (log.isDebugEnabled()) {
                    log.debug("Acquire Unupgraded Lock - Acquire ROW LOCK for " + generatorState.getId());
                }
                // need to query it again in order to acquire a row lock
                RecordMetadataGeneratorState genState = getGeneratorState(generatorState.getId());
                if (!genState.isLocked()) {
                    genState.setLocked(true);
                    result = genState.getId();
                    if (log.isDebugEnabled()) {
                        log.debug("Acquire Unupgraded Lock - set locked true for " + genState.getId());
                    }
                }
                else {
                    log.debug("Lock currently held");
                }
            }
            txman.commit();
            if (log.isDebugEnabled()) {
                log.debug("Acquired Unupgraded Lock - Finish ");
                if (result != null) {
                    log.debug("Acquired Unupgraded Lock - ROW LOCK Released for " + result);
                }
            }
        }
        finally {
            txman.forceEnd();
        }
        
        return result;
    }
    
    /**
     * Processes one batch of at most 1000 commits and advances newestScannedCommit to the end of
     * the batch. For example, with newest 0 and end 2500, the batches are 1..1000, 1001..2000,
     * then 2001..2500.
     */
    protected void processGenerator(RecordMetadataGeneratorState generatorState) {
        TxManager txman = repository.getTxManager();
        Session session = txman.getSession();
        PersistentReader reader = new PersistentReader(repository);
        repository.getConfiguration().setAdminSecurity();
        
        long newestScannedCommit = generatorState.getNewestScannedCommit();
        long totalScanEndCommit = generatorState.getScanEndCommit();
        
        RecordMetadataGenerator generator = getMetadataGenerator(generatorState);
        // The generator is no longer configured, so its state is marked complete. Its existing
        // metadata is not deleted.
        if (generator == null) {
            // just update the generator state, this generator is no longer configured
            generatorState.setNewestScannedCommit(totalScanEndCommit);
        }
        else {

            // don't handle more than 1000 commits at a time
            long thisScanStartCommit = newestScannedCommit + 1L;
            long thisScanEndCommit = thisScanStartCommit + 999L;
            
            // keep the range within the total scan end commit
            if (thisScanStartCommit > totalScanEndCommit) {
                // When there is nothing left to scan, start and end both become the total end, so
                // only that commit is covered.
                thisScanStartCommit = totalScanEndCommit;
            }
            if (thisScanEndCommit > totalScanEndCommit) {
                thisScanEndCommit = totalScanEndCommit;
            }
            
            // delete all previously generated metadata of this generator on commits
            // within the range being processed
            deleteExistingMetadata(thisScanStartCommit, thisScanEndCommit, generator);
            
            Set<PersistentRecord> persistentRecords = getPersistentsForGenerator(generator, thisScanStartCommit, thisScanEndCommit);
            
            // Any failure aborts the whole batch with the record's path and commit. No progress is
            // saved, because the caller never commits.
            for (PersistentRecord record : persistentRecords) {
                try {
                    Persistent persistent = reader.restore(record, true);
                    
                    Collection<RawRecordMetadata> metadata = generator.generateMetadata(persistent);
                    if (metadata != null) {
                        for (RawRecordMetadata metadatum : metadata) {
                            // Null and empty values are skipped, matching the minimum length of 1
                            // on RecordMetadata.value.
                            if (metadatum.getValue() != null && metadatum.getValue().length() > 0) {
                                session.save(new RecordMetadata(record, generator, metadatum));
                            }
                        }
                    }
                }
                catch (Exception e) {
                    throw new RuntimeException("Failed to handle record " + record.getPath() + "#" + record.getCommit(), e);
                }
            }
            
            generatorState.setNewestScannedCommit(thisScanEndCommit);
        }
    }
    
    /**
     * Finds the metadata generator that has the same class name as the class referenced
     * in the metadata generator state 
     * @param generatorState the generator state to find the corresponding record metadata 
     *
     * @return the generator that is represented by the metadata generator state, using the class name
     * to find the exact match, null if none can be found
     */
    private RecordMetadataGenerator getMetadataGenerator(RecordMetadataGeneratorState generatorState) {
        // If several configured generators share the class name, the last one wins.
        RecordMetadataGenerator result = null;
        String generatorName = generatorState.getMetadataGeneratorName();
        for (RecordMetadataGenerator generator : repository.getConfiguration().getMetadataGenerators()) {
            if (generatorName.equals(generator.getClass().getName())) {
                result = generator;
            }
        }
        return result;
    }
    
    private Set<PersistentRecord> getPersistentsForGenerator(RecordMetadataGenerator metadataGenerator, long startCommit, long endCommit) {
        Set<PersistentRecord> result = new HashSet<PersistentRecord>();
        
        TxManager txman = repository.getTxManager();
        Criteria criteria = txman.getSession().createCriteria(PersistentRecord.class);
        // Both bounds are inclusive, matching the delete query.
        criteria.add(Restrictions.ge("commit.id", startCommit));
        criteria.add(Restrictions.le("commit.id", endCommit));
        Collection<RecordMetadataGenerator.GeneratorFilter> filters = metadataGenerator.getFilters();
        if (filters != null && !filters.isEmpty()) {
            // Filters are OR-ed together. With no filters, every record in the range is selected.
            // LIKE values are passed through as patterns.
            Disjunction disjunction = Restrictions.disjunction();
            for (RecordMetadataGenerator.GeneratorFilter filter : filters) {
                String fieldName = null;
                if (filter.getField() == RecordMetadataGenerator.GeneratorFilterField.DIRECTORY) {
                    fieldName = "directory";
                }
                else if (filter.getField() == RecordMetadataGenerator.GeneratorFilterField.PATH) {
                    fieldName = "path";
                }
                
                if (filter.getComparison() == RecordMetadataGenerator.GeneratorFilterComparison.EQ) {
                    disjunction.add(Restrictions.eq(fieldName, filter.getValue()));
                }
                else if (filter.getComparison() == RecordMetadataGenerator.GeneratorFilterComparison.LIKE) {
                    disjunction.add(Restrictions.like(fieldName, filter.getValue()));
                }
            }
            criteria.add(disjunction);
        }
        // All matching records are loaded into the set, so a whole batch is held in memory at
        // once.
        criteria.setFetchSize(1000);
        
        for (Object rawResult : criteria.list()) {
            result.add((PersistentRecord) rawResult);
        }
        
        return result;
    }
    
    private void deleteExistingMetadata(Long startCommit, Long endCommit, RecordMetadataGenerator metadataGenerator) {
        TxManager txman = repository.getTxManager();
        // Uses the denormalized recordCommit column, so no join to the record table is needed. The
        // bounds are inclusive.
        Query deleteQuery = txman.getSession().createQuery("delete from RecordMetadata where recordCommit >= :startCommit and recordCommit <= :endCommit and metadataGeneratorName = :generatorName");
        deleteQuery.setParameter("startCommit", startCommit);
        deleteQuery.setParameter("endCommit", endCommit);
        deleteQuery.setParameter("generatorName", metadataGenerator.getClass().getName());
        deleteQuery.executeUpdate();
    }
    
    public List<RecordMetadataGeneratorState> getIncompleteMetadataGenerators() {
        TxManager txman = repository.getTxManager();
        Criteria crit = txman.getSession().createCriteria(RecordMetadataGeneratorState.class);
        crit.add(Restrictions.neProperty("scanEndCommit", "newestScannedCommit"));
        return crit.list();
    }
    
    public List<RecordMetadataGeneratorState> getAllMetadataGeneratorState() {
        TxManager txman = repository.getTxManager();
        Criteria crit = txman.getSession().createCriteria(RecordMetadataGeneratorState.class);
        return crit.list();
    }
    
    /**
     * Returns null if no state has this id. The row lock lasts until the current transaction ends.
     */
    private RecordMetadataGeneratorState getGeneratorState(UUID id) {
        TxManager txman = repository.getTxManager();
        Session session = txman.getSession();
        // load the generator state with a row lock
        return (RecordMetadataGeneratorState) session.get(RecordMetadataGeneratorState.class, id, LockOptions.UPGRADE);
    }
    
    /**
     * Wakes run() immediately. A batch that is already running completes before the loop sees the
     * flag.
     */
    public void shutdown() {
        synchronized (repositorySynchronizer) {
            shutdown = true;
            repositorySynchronizer.notifyAll();
        }
    }
}
