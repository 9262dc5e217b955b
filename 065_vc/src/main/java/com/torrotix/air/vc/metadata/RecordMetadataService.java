/*
 * Builds per-record metadata for configured generators in batches of up to 1000 commits, tracking
 * each generator's progress in a RecordMetadataGeneratorState row whose newestScannedCommit
 * advances toward scanEndCommit. initializeGeneratorState creates or resets those rows;
 * runPreStartMetadataGenerators then works through pre-start generators on the caller's thread,
 * and run, on the repository's background thread, works through any incomplete state every
 * THROTTLE_TIME milliseconds. Each batch first claims a state by setting its locked flag in a
 * short committed transaction, then processes it in a second transaction that also queues a task
 * to clear the flag. shutdown sets a volatile flag and wakes the waiting loop.
 */
package com.torrotix.air.vc.metadata;

import com.torrotix.air.vc.LatestVersionEntry;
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
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public class RecordMetadataService
implements Runnable {
    /**
     * Milliseconds the background loop waits between batches, read once from the named system
     * property; Long.getLong falls back to 250 when the property is absent or not a valid long.
     */
    public static final long THROTTLE_TIME =
            Long.getLong("com.torrotix.air.vc.metadata.record_metadata_service.throttle_time", 250L);

    private static Logger log = Logger.getLogger(RecordMetadataService.class);
    private Repository repository;
    /**
     * Monitor shared by the wait in run and the notifyAll in shutdown, so a shutdown wakes the
     * loop early instead of after the full throttle.
     */
    private final Object repositorySynchronizer = new Object();
    /**
     * Volatile because runPreStartMetadataGenerators tests it without holding the monitor, while
     * shutdown sets it from another thread.
     */
    private volatile boolean shutdown = false;

    public RecordMetadataService(Repository repository) {
        this.repository = repository;
    }

    @Override
    public void run() {
        TxManager txman = repository.getTxManager();

        // Runs again on the background thread after the pre-start pass, so the state rows match
        // the configuration and every locked flag is cleared before the loop starts.
        initializeGeneratorState();

        while (true) {
            synchronized (repositorySynchronizer) {
                try {
                    // The wait ends after THROTTLE_TIME or on notify; since the flag is tested
                    // afterwards under the monitor, a shutdown signalled before the wait begins
                    // still stops the loop after at most one throttle period.
                    repositorySynchronizer.wait(THROTTLE_TIME);
                } catch (InterruptedException ex) {
                    // An interrupt ends the thread, like a shutdown.
                    return;
                }

                if (shutdown) {
                    return;
                }
            }

            // The claim is committed in its own transaction before this one begins, so other
            // processes see locked=true for the whole batch.
            final UUID lockedGeneratorStateId = acquireGeneratorStateLock();
            txman.forceBegin();
            try {
                if (lockedGeneratorStateId == null) {
                    // With nothing claimable, the thread exits for good only if no state is
                    // incomplete; if some are incomplete but locked elsewhere, the loop waits and
                    // tries again.
                    if (getIncompleteMetadataGenerators().isEmpty()) {
                        log.info("All versioned metadata generators have been processed.");
                        return;
                    }
                }
                else {
                    // Registered before processing starts; the task reloads the state by the
                    // captured id under a row lock and clears locked in its own begin/commit,
                    // separate from the batch transaction.
                    txman.queueFinallyWork(new Runnable() {
                        @Override
                        public void run() {
                            txman.forceBegin();
                            try {
                                RecordMetadataGeneratorState generatorState =
                                    getGeneratorState(lockedGeneratorStateId);

                                generatorState.setLocked(false);
                                txman.commit();
                            }
                            finally {
                                txman.forceEnd();
                            }
                        }
                    });

                    // Reloaded with UPGRADE, so this transaction holds the row while the batch
                    // advances newestScannedCommit.
                    RecordMetadataGeneratorState generatorState = getGeneratorState(lockedGeneratorStateId);
                    processGenerator(generatorState);
                    txman.commit();
                }
            }
            catch (Exception e) {
                log.error(e.getMessage(), e);
                // Any failure is logged and rethrown, which ends the background thread; the
                // finally block still ends the transaction first.
                throw new RuntimeException(e.getMessage(), e);
            }
            finally {
                txman.forceEnd();
            }
        }
    }

    /**
     * Ensures every configured generator has a state row. States of generators no longer
     * configured are left as they are apart from the lock; processing later marks them complete.
     */
    protected void initializeGeneratorState() {
        TxManager txman = repository.getTxManager();
        txman.forceBegin();
        try {
            // Read inside this transaction; new and upgraded states scan up to this commit, and
            // commits made later are not part of their range.
            long currentCommit = repository.getCurrentCommit();
            Map<String, RecordMetadataGeneratorState> generatorStateMap =
                    new HashMap<String, RecordMetadataGeneratorState>();
            for (RecordMetadataGeneratorState state : getAllMetadataGeneratorState()) {
                // A lock left set by a process stopped during a batch is cleared, so the state is
                // claimed again.
                state.setLocked(false);
                // Keyed by fully qualified class name, the same key the generator lookups use.
                generatorStateMap.put(state.getMetadataGeneratorName(), state);
            }

            // Only generators from getMetadataGenerators get rows here, so a pre-start generator
            // must also be in that list for runPreStartMetadataGenerators to find a state for it.
            for (RecordMetadataGenerator generator : repository.getConfiguration().getMetadataGenerators()) {
                String generatorName = generator.getClass().getName();
                RecordMetadataGeneratorState generatorState = generatorStateMap.get(generatorName);
                if (generatorState == null) {
                    // A generator without a state row gets a new one saved, built from the
                    // generator and currentCommit.
                    generatorState = new RecordMetadataGeneratorState(generator, currentCommit);
                    txman.getSession().save(generatorState);
                    generatorStateMap.put(generatorName, generatorState);
                    log.info("Processing metadata for new generator: " + generator.getGeneratorDisplayName());
                }
                else if (generatorState.getMetadataGeneratorVersion() != generator.getGeneratorVersion()) {
                    // Rescan if the generator version changed
                    generatorState.setNewestScannedCommit(0L);
                    generatorState.setScanEndCommit(currentCommit);
                    generatorState.setMetadataGeneratorVersion(generator);
                    log.info("Upgrading metadata for generator: " + generator.getGeneratorDisplayName());
                }
            }
            txman.commit();
        }
        finally {
            txman.forceEnd();
        }
    }

    /**
     * Blocks the caller until every pre-start state is complete or shutdown is signalled; unlike
     * run it catches nothing, so an exception propagates out of Repository.start and the
     * background thread is never started.
     */
    public void runPreStartMetadataGenerators() {
        log.info("Running prestart metadata generators. Do not turn off server while this is running.");
        TxManager txman = repository.getTxManager();

        initializeGeneratorState();

        while (shutdown == false) {
            log.trace("acquiring lock");
            final UUID generatorStateLock = acquirePreStartGeneratorStateLock();
            log.trace("lock acquired");
            txman.forceBegin();
            try {
                if (generatorStateLock == null) {
                    // If none could be claimed but a pre-start state is still incomplete because
                    // it is locked elsewhere, the loop retries at once, without the throttle wait
                    // that run uses.
                    if (allPreStartGeneratorsComplete()) {
                        log.trace("All pre start versioned metadata generators have been processed.");
                        break; // break out of the while loop
                    }
                }
                else {
                    txman.queueFinallyWork(new Runnable() {
                        @Override
                        public void run() {
                            txman.forceBegin();
                            try {
                                log.trace("unlocking");
                                RecordMetadataGeneratorState generatorState = getGeneratorState(generatorStateLock);
                                generatorState.setLocked(false);
                                txman.commit();
                            }
                            finally {
                                txman.forceEnd();
                            }
                        }
                    });
                    log.trace("getting generator state");
                    RecordMetadataGeneratorState generatorState = getGeneratorState(generatorStateLock);
                    log.trace("processing generator");
                    processPreStartGenerator(generatorState);
                    txman.commit();
                }
            }
            finally {
                txman.forceEnd();
            }
        }
        log.info("Prestart metadata generators complete.");
    }

    /**
     * True when no incomplete state belongs to a configured pre-start generator; incomplete states
     * of other generators are ignored. With no pre-start generators the set is empty and the
     * result is true.
     */
    private boolean allPreStartGeneratorsComplete() {
        List<RecordMetadataGeneratorState> incompleteGenStates = getIncompleteMetadataGenerators();
        Set<String> preStartGeneratorNames = getPrestartMetadataGeneratorNames();
        for (RecordMetadataGeneratorState genState : incompleteGenStates) {
            if (preStartGeneratorNames.contains(genState.getMetadataGeneratorName())) {
                return false;
            }
        }
        return true;
    }

    private UUID acquirePreStartGeneratorStateLock() {
        UUID result = null;
        Set<String> preStartGeneratorNames = getPrestartMetadataGeneratorNames();
        // With no pre-start generators configured it returns null without opening a transaction,
        // and the caller then finds all pre-start work complete.
        if (preStartGeneratorNames.isEmpty()) {
            return result;
        }
        TxManager txman = repository.getTxManager();

        txman.forceBegin();
        try {
            // find uncompleted PreStart metadata generators
            Disjunction containsPreStartGeneratorName = Restrictions.disjunction();
            for (String name : preStartGeneratorNames) {
                containsPreStartGeneratorName.add(Restrictions.eq("metadataGeneratorName", name));
            }
            result = acquireLockForGenerator(containsPreStartGeneratorName);
        }
        finally {
            txman.forceEnd();
        }
        return result;
    }

    private Set<String> getPrestartMetadataGeneratorNames() {
        Set<String> preStartGeneratorNames = new HashSet<String>();
        for (RecordMetadataGenerator generator : repository.getConfiguration().getPreStartMetadataGenerators()) {
            preStartGeneratorNames.add(generator.getClass().getName());
        }
        return preStartGeneratorNames;
    }

    /**
     * Passes no name filter, so the state of any generator, pre-start ones included, can be
     * claimed.
     */
    private UUID acquireGeneratorStateLock() {
        UUID result = null;
        final TxManager txman = repository.getTxManager();

        txman.forceBegin();
        try {
            if (log.isDebugEnabled()) {
                log.debug("Acquire Unupgraded version start ");
            }
            result = acquireLockForGenerator(null);
        }
        finally {
            txman.forceEnd();
        }
        return result;
    }

    /**
     * Finds an uncompleted, unlocked metadata generator state
     * and marks it as locked.
     *
     * @return the id of the locked generator state, or null if none was locked
     */
    private UUID acquireLockForGenerator(Disjunction validGenerators) {
        UUID result = null;
        TxManager txman = repository.getTxManager();

        Criteria crit = txman.getSession().createCriteria(RecordMetadataGeneratorState.class);
        // find uncompleted metadata generators
        crit.add(Restrictions.eq("locked", false));
        // A state is incomplete while scanEndCommit differs from newestScannedCommit; processing
        // sets them equal once its last batch ends.
        crit.add(Restrictions.neProperty("scanEndCommit", "newestScannedCommit"));
        if (validGenerators != null) {
            crit.add(validGenerators);
        }
        // At most one row is fetched, and with no ordering the database chooses which eligible
        // state is returned.
        crit.setMaxResults(1);

        RecordMetadataGeneratorState generatorState =
            (RecordMetadataGeneratorState) crit.uniqueResult();
        if (generatorState != null) {
            if (log.isDebugEnabled()) {
                log.debug("Acquire Unupgraded Lock - Acquire ROW LOCK for " + generatorState.getId());
            }
            // Reloads the chosen row with an UPGRADE lock and tests locked again, so the flag is
            // set only while this transaction holds that row.
            RecordMetadataGeneratorState genState = getGeneratorState(generatorState.getId());

            if (genState.isLocked() == false) {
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
        // Committing releases the row lock and makes locked=true visible; a non-null id returned
        // here means the claim is held.
        txman.commit();
        if (log.isDebugEnabled()) {
            log.debug("Acquired Unupgraded Lock - Finish ");
            if (result != null) {
                log.debug("Acquired Unupgraded Lock - ROW LOCK Released for " + result);
            }
        }
        return result;
    }

    /**
     * Processes one batch of up to 1000 commits for the state's generator, deleting earlier
     * metadata in the range, generating fresh rows for each matching record and advancing
     * newestScannedCommit. The caller commits the transaction.
     */
    protected void processGenerator(RecordMetadataGeneratorState generatorState) {
        TxManager txman = repository.getTxManager();
        Session session = txman.getSession();
        PersistentReader reader = new PersistentReader(repository);
        repository.getConfiguration().setAdminSecurity();

        long newestScannedCommit = generatorState.getNewestScannedCommit();
        long totalScanEndCommit = generatorState.getScanEndCommit();
        RecordMetadataGenerator generator = getMetadataGenerator(generatorState);

        if (generator == null) {
            // No configured generator matches this state, so mark its scan as complete
            generatorState.setNewestScannedCommit(totalScanEndCommit);
        }
        else {
            // Batch range worked through: newestScannedCommit 0 with scanEndCommit 2500 gives
            // 1-1000; 2000 gives 2001-2500; if newestScannedCommit were 3000, both bounds clamp to
            // 2500 and the state completes.
            long thisScanStartCommit = newestScannedCommit + 1;
            long thisScanEndCommit = thisScanStartCommit + 1000 - 1;
            if (thisScanStartCommit > totalScanEndCommit) {
                thisScanStartCommit = totalScanEndCommit;
            }

            if (thisScanEndCommit > totalScanEndCommit) {
                thisScanEndCommit = totalScanEndCommit;
            }

            // Deleting this generator's rows in the range first means a batch rerun after a
            // failure does not leave duplicate metadata.
            deleteExistingMetadata(thisScanStartCommit, thisScanEndCommit,
                    generator, "GenericRecordMetadata");

            Set<PersistentRecord> persistentRecords =
                    getPersistentsForGenerator(generator, thisScanStartCommit, thisScanEndCommit);

            for (PersistentRecord record : persistentRecords) {
                try {
                    Persistent persistent = reader.restore(record, true);
                    Collection<RecordMetadata> metadata = generator.generateMetadata(record, persistent);
                    if (metadata != null) {
                        for (RecordMetadata metadatum : metadata) {
                            session.save(metadatum);
                        }
                    }
                }
                catch (Exception e) {
                    // Any record failure aborts the batch before newestScannedCommit moves, and
                    // run's catch ends the thread without committing.
                    throw new RuntimeException("Failed to handle record " + record.getPath() + "#" + record.getCommit(), e);
                }
            }

            // Once this equals scanEndCommit, the state no longer matches the incomplete queries.
            generatorState.setNewestScannedCommit(thisScanEndCommit);
        }

    }

    /**
     * Same batching as processGenerator, but records come from the latest-version view, metadata
     * is deleted from the generator's own table without a name condition, and generateMetadata is
     * called with an extra true argument.
     */
    protected void processPreStartGenerator(final RecordMetadataGeneratorState generatorState) {
        TxManager txman = repository.getTxManager();
        Session session = txman.getSession();
        PersistentReader reader = new PersistentReader(repository);
        repository.getConfiguration().setAdminSecurity();

        long newestScannedCommit = generatorState.getNewestScannedCommit();
        long totalScanEndCommit = generatorState.getScanEndCommit();
        PreStartRecordMetadataGenerator generator = getPreStartMetadataGenerator(generatorState);

        if (generator == null) {
            // No configured generator matches this state, so mark its scan as complete
            generatorState.setNewestScannedCommit(totalScanEndCommit);
        }
        else {
            long thisScanStartCommit = newestScannedCommit + 1;
            long thisScanEndCommit = thisScanStartCommit + 1000 - 1;
            // Math.min clamps both bounds the same way processGenerator's if statements do.
            thisScanStartCommit = Math.min(thisScanStartCommit, totalScanEndCommit);
            thisScanEndCommit = Math.min(thisScanEndCommit, totalScanEndCommit);

            log.trace("deleting existing metadata");
            deleteExistingMetadata(thisScanStartCommit, thisScanEndCommit,
                    null, generator.getMetadataTableName());

            log.trace("getting persistents");
            Set<PersistentRecord> persistentRecords =
                    getPersistentsForPreStartGenerator(generator, thisScanStartCommit, thisScanEndCommit);

            for (PersistentRecord record : persistentRecords) {
                try {
                    Persistent persistent = reader.restore(record, true);
                    Collection<RecordMetadata> metadata = generator.generateMetadata(record, persistent, true);
                    if (metadata != null) {
                        for (RecordMetadata metadatum : metadata) {
                            session.save(metadatum);
                        }
                    }
                }
                catch (Exception e) {
                    throw new RuntimeException("Failed to handle record " + record.getPath() + "#" + record.getCommit(), e);
                }
            }

            // The range is done; equality with scanEndCommit marks the state complete for
            // allPreStartGeneratorsComplete.
            generatorState.setNewestScannedCommit(thisScanEndCommit);
        }
    }

    /*
     * Find the generator by the name provided in the generatorState
     */
    private RecordMetadataGenerator getMetadataGenerator(RecordMetadataGeneratorState generatorState) {
        // The loop does not break, so the last match wins, unlike
        // VCConfiguration.getMetadataGeneratorForState, which keeps the first.
        RecordMetadataGenerator result = null;
        String generatorName = generatorState.getMetadataGeneratorName();
        for (RecordMetadataGenerator generator : repository.getConfiguration().getMetadataGenerators()) {
            if (generatorName.equals(generator.getClass().getName())) {
                result = generator;
            }
        }
        return result;
    }

    /*
     * Find the generator by the name provided in the generatorState
     */
    private PreStartRecordMetadataGenerator getPreStartMetadataGenerator(RecordMetadataGeneratorState generatorState) {
        // As in getMetadataGenerator, the last match in getPreStartMetadataGenerators wins.
        PreStartRecordMetadataGenerator result = null;
        String generatorName = generatorState.getMetadataGeneratorName();
        for (PreStartRecordMetadataGenerator generator : repository.getConfiguration().getPreStartMetadataGenerators()) {
            if (generatorName.equals(generator.getClass().getName())) {
                result = generator;
            }
        }
        return result;
    }

    private Set<PersistentRecord> getPersistentsForGenerator(RecordMetadataGenerator metadataGenerator,
            long startCommit, long endCommit) {
        Set<PersistentRecord> result = new HashSet<PersistentRecord>();
        TxManager txman = repository.getTxManager();

        Criteria criteria = txman.getSession().createCriteria(PersistentRecord.class);
        // Both bounds are inclusive, so a batch 2001-2500 reads records whose commit id is 2001
        // through 2500.
        criteria.add(Restrictions.ge("commit.id", startCommit));
        criteria.add(Restrictions.le("commit.id", endCommit));

        Collection<RecordMetadataGenerator.GeneratorFilter> filters = metadataGenerator.getFilters();
        // Filters are combined with OR; without filters every record in the range is returned.
        if (filters != null && filters.isEmpty() == false) {
            Disjunction disjunction = Restrictions.disjunction();
            for (RecordMetadataGenerator.GeneratorFilter filter : filters) {
                String fieldName = null;
                if (filter.getField() == RecordMetadataGenerator.GeneratorFilterField.DIRECTORY) {
                    fieldName = "directory";
                }
                else if (filter.getField() == RecordMetadataGenerator.GeneratorFilterField.PATH) {
                    fieldName = "path";
                }

                // A filter whose comparison is neither EQ nor LIKE adds no condition.
                if (filter.getComparison() == RecordMetadataGenerator.GeneratorFilterComparison.EQ) {
                    disjunction.add(Restrictions.eq(fieldName, filter.getValue()));
                }
                else if (filter.getComparison() == RecordMetadataGenerator.GeneratorFilterComparison.LIKE) {
                    // The value is passed to LIKE unchanged, so any wildcards must already be in
                    // the filter value.
                    disjunction.add(Restrictions.like(fieldName, filter.getValue()));
                }
            }

            criteria.add(disjunction);
        }

        // JDBC fetch size hint for reading the records.
        criteria.setFetchSize(1000);

        for (Object rawResult : criteria.list()) {
            // Collecting into a set drops duplicates by PersistentRecord equality.
            result.add((PersistentRecord) rawResult);
        }

        return result;
    }


    /**
     * This method uses the latestVersionEntry view to only get
     * the latest persistent records in a given commit range.
     */
    private Set<PersistentRecord> getPersistentsForPreStartGenerator(RecordMetadataGenerator metadataGenerator,
            long startCommit, long endCommit) {
        Set<PersistentRecord> result = new HashSet<PersistentRecord>();
        TxManager txman = repository.getTxManager();

        Criteria criteria = txman.getSession().createCriteria(LatestVersionEntry.class);
        // Here commit is a plain property of the view, compared inclusively at both ends.
        criteria.add(Restrictions.ge("commit", startCommit));
        criteria.add(Restrictions.le("commit", endCommit));

        Collection<RecordMetadataGenerator.GeneratorFilter> filters = metadataGenerator.getFilters();
        if (filters != null && filters.isEmpty() == false) {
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

        criteria.setFetchSize(1000);
        // Projecting the record property makes each result row a PersistentRecord rather than a
        // view entry.
        criteria.setProjection(Projections.property("record"));

        for (Object rawResult : criteria.list()) {
            result.add((PersistentRecord) rawResult);
        }

        return result;
    }

    private void deleteExistingMetadata(Long startCommit, Long endCommit,
            RecordMetadataGenerator metadataGenerator, String tableName) {
        TxManager txman = repository.getTxManager();

        // HQL bulk delete; tableName is concatenated into the query, so it must name a mapped
        // entity, and both commit bounds are inclusive.
        String queryString = "delete from " + tableName + " " +
                "where recordCommit >= :startCommit " +
                "and recordCommit <= :endCommit ";

        if (metadataGenerator != null) {
            // Only generator-specific deletes from the shared table add the name condition; the
            // pre-start path passes null.
            queryString += "and metadataGeneratorName = :generatorName";
        }
        Query deleteQuery = txman.getSession().createQuery(queryString);

        deleteQuery.setParameter("startCommit", startCommit);
        deleteQuery.setParameter("endCommit", endCommit);

        if (metadataGenerator != null) {
            deleteQuery.setParameter("generatorName", metadataGenerator.getClass().getName());
        }
        deleteQuery.executeUpdate();
    }

    public List<RecordMetadataGeneratorState> getIncompleteMetadataGenerators() {
        TxManager txman = repository.getTxManager();

        Criteria crit = txman.getSession().createCriteria(RecordMetadataGeneratorState.class);
        // Includes locked states, so run and allPreStartGeneratorsComplete still count work that
        // another process holds.
        crit.add(Restrictions.neProperty("scanEndCommit", "newestScannedCommit"));
        return crit.list();
    }

    public List<RecordMetadataGeneratorState> getAllMetadataGeneratorState() {
        TxManager txman = repository.getTxManager();

        Criteria crit = txman.getSession().createCriteria(RecordMetadataGeneratorState.class);
        return crit.list();
    }

    private RecordMetadataGeneratorState getGeneratorState(UUID id) {
        TxManager txman = repository.getTxManager();
        Session session = txman.getSession();
        // UPGRADE takes a row lock held until the current transaction ends; the result is null
        // when no state has this id.
        return (RecordMetadataGeneratorState) session.get(RecordMetadataGeneratorState.class,
                id, LockOptions.UPGRADE);
    }

    public void shutdown() {
        // The flag is set and notifyAll sent under the monitor so a run thread in wait wakes at
        // once; the pre-start loop sees the flag at its next iteration.
        synchronized (repositorySynchronizer) {
            shutdown = true;
            repositorySynchronizer.notifyAll();
        }
    }

}
