/*
 * Scans repository commits in batches of up to 1000 and has each configured metadata generator
 * produce metadata rows for the persistent records in each batch. Progress per generator lives in
 * RecordMetadataGeneratorState rows, where a state is unfinished while scanEndCommit differs from
 * newestScannedCommit. initializeGeneratorState must run first to create or reset those rows. run
 * and runPreStartMetadataGenerators then loop: each takes the HA lock of one unfinished generator,
 * reloads its state with a row lock, processes one batch and commits. shutdown() sets a volatile
 * flag and wakes run through a shared monitor.
 */
package com.torrotix.air.vc.metadata;

import com.torrotix.air.halock.HALockManager;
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

/**
 * The asynchronous record metadata generation service. It runs periodically
 * and generates metadata records using generators configured in the
 * repository's configuration. It keeps track of what exact commits have been
 * scanned. It runs as long as the thread isn't interrupted and there are
 * remaining versions to scan. It requires that generators have unique class
 * names in order to behave properly.
 */
public class RecordMetadataService implements Runnable {

    /**
     * Pause in milliseconds before each batch in run, read as a long system property and
     * defaulting to 250; it is the timeout of the monitor wait, so shutdown() can cut it short.
     */
    public static final long THROTTLE_TIME =
        Long.getLong(
            "com.torrotix.air.vc.metadata.record_metadata_service.throttle_time",
            250);

    /**
     * Milliseconds runPreStartMetadataGenerators sleeps when prestart work remains but every
     * eligible generator lock is held elsewhere; defaults to 10000.
     */
    public static final long LOCK_RETRY_TIME =
            Long.getLong(
                    "com.torrotix.air.vc.metadata.record_metadata_service.lock_retry",
                    10000);

    // Static members
    ////////////////////////////////////////////////////////////////////////////
    private static Logger log = Logger.getLogger(RecordMetadataService.class);

    // Member data
    ////////////////////////////////////////////////////////////////////////////
    private Repository repository;
    /**
     * Monitor shared by run's throttle wait and shutdown(), so notifyAll wakes a waiting run
     * immediately instead of after THROTTLE_TIME.
     */
    private final Object repositorySynchronizer = new Object();
    /**
     * Volatile because runPreStartMetadataGenerators reads it in its loop condition without
     * holding repositorySynchronizer.
     */
    private volatile boolean shutdown = false;

    // Initialization
    ////////////////////////////////////////////////////////////////////////////
    /**
     * Constructor.
     */
    public RecordMetadataService(Repository repository) {
        this.repository = repository;
    }

    /**
     * Starts the metadata service pulling from the repository.
     */
    public void run() {
        TxManager txman = repository.getTxManager();

        // State rows must exist and reflect current generator versions before any lock is sought,
        // or new and upgraded generators would never look unfinished.
        initializeGeneratorState();

        while (true) {
            synchronized (repositorySynchronizer) {
                try {
                    // A timed-out wait returns normally and the loop continues; an interrupt ends
                    // the service quietly.
                    repositorySynchronizer.wait(THROTTLE_TIME);
                } catch (InterruptedException e) {
                    return;
                }

                // Checked after every wake, so a shutdown stops the loop before another batch is
                // started.
                if (shutdown) {
                    return;
                }
            }

            // The lock is taken in its own transaction, committed before the batch transaction
            // begins; null means no unfinished state could be locked, either because none remain
            // or because other holders own them.
            UUID lockedGeneratorStateId = acquireGeneratorStateLock();
            txman.forceBegin();

            try {
                if (lockedGeneratorStateId == null) {
                    // The service only ends once no state is unfinished; otherwise every candidate
                    // is locked elsewhere and the continue retries after the next throttle wait,
                    // with forceEnd still running in the finally block.
                    if (getIncompleteMetadataGenerators().isEmpty()) {
                        log.info("All versioned metadata generators have been "
                            + "processed.");
                        return;
                    }

                    continue;
                }

                // Reloaded by id inside the batch transaction with a pessimistic lock, because
                // acquireLockForGenerator only hands back the id.
                RecordMetadataGeneratorState generatorState =
                    getGeneratorState(lockedGeneratorStateId);
                UUID generatorStateLockId =
                    getMetadataGenerator(generatorState).getLockId();
                // Registered before processing starts, so the HA lock release is already queued
                // with the transaction manager if processGenerator throws.
                txman.queueFinallyWork(unlockRunnable(generatorStateLockId));

                processGenerator(generatorState);
                // The deletions, new metadata rows and advanced newestScannedCommit are committed
                // together, so a failed batch leaves progress where it was and the same range is
                // scanned again.
                txman.commit();
            }
            catch (Exception e) {
                // Any failure is logged and rethrown unchecked, which ends this run loop.
                log.error(e.getMessage(), e);
                throw new RuntimeException(e.getMessage(), e);
            }
            finally {
                // Runs on every exit from the try, including the continue and return paths.
                txman.forceEnd();
            }
        }
    }

    /**
     * Creates a state row for each configured generator with none, and resets a generator whose
     * stored version differs from its configured one so it rescans from commit 1 up to the current
     * commit. Example: stored version 2, configured 3, current commit 5400 gives
     * newestScannedCommit 0 and scanEndCommit 5400, so batches run 1 to 1000, 1001 to 2000 and so
     * on. States whose generator is no longer configured are left untouched here.
     */
    protected void initializeGeneratorState() {
        TxManager txman = repository.getTxManager();

        txman.forceBegin();
        try {
            long currentCommit = repository.getCurrentCommit();

            // Make a map for the generator states.
            Map<String, RecordMetadataGeneratorState> generatorStateMap =
                    new HashMap<String, RecordMetadataGeneratorState>();
            // Keyed by generator class name, which is why class names must be unique: two
            // configured generators of the same class share one state.
            for (RecordMetadataGeneratorState state : getAllMetadataGeneratorState()) {
                generatorStateMap.put(state.getMetadataGeneratorName(), state);
            }

            // Iterate over the possible generators.
            for (RecordMetadataGenerator generator :
                repository.getConfiguration().getMetadataGenerators()) {
                String generatorName = generator.getClass().getName();
                RecordMetadataGeneratorState generatorState =
                    generatorStateMap.get(generatorName);
                if (generatorState == null) {
                    // The new state is also put into the map, so a second configured generator of
                    // the same class finds it and no second row is saved.
                    generatorState = new RecordMetadataGeneratorState(
                        generator, currentCommit);
                    txman.getSession().save(generatorState);
                    generatorStateMap.put(generatorName, generatorState);
                    log.info("Processing metadata for new generator: "
                        + generator.getGeneratorDisplayName());
                }
                else if (generatorState.getMetadataGeneratorVersion()
                    != generator.getGeneratorVersion()) {
                    // Zero makes the next batch start at commit 1; storing the new version ensures
                    // the reset happens only once per version change.
                    generatorState.setNewestScannedCommit(0);
                    generatorState.setScanEndCommit(currentCommit);
                    generatorState.setMetadataGeneratorVersion(generator);
                    log.info("Upgrading metadata for generator: "
                        + generator.getGeneratorDisplayName());
                }
            }

            // All new and reset states become visible in a single commit.
            txman.commit();
        }
        finally {
            txman.forceEnd();
        }
    }

    /**
     * Blocks until every prestart generator state is finished, one batch per iteration and with no
     * throttle between batches, or until shutdown is set. Unlike run, processing exceptions
     * propagate unwrapped, and InterruptedException comes from the retry sleep.
     */
    public void runPreStartMetadataGenerators() throws InterruptedException {
        log.info("Running prestart metadata generators. " +
                "Do not turn off server while this is running.");
        TxManager txman = repository.getTxManager();

        initializeGeneratorState();

        while (!shutdown) {
            log.trace("acquiring lock");
            // Null when no prestart generators are configured or none of their unfinished states
            // could be locked.
            UUID generatorStateId = acquirePreStartGeneratorStateLock();
            log.trace("lock acquired");

            txman.forceBegin();
            try {
                if (generatorStateId == null) {
                    // Tells the two null cases apart: if a prestart state is still unfinished, its
                    // lock is held elsewhere, so the loop sleeps and retries. With no prestart
                    // generators configured, the check passes at once and the loop ends.
                    if (!allPreStartGeneratorsComplete()) {
                        log.warn("Eligible prestart generators are all locked. It is possible that " +
                                "another server running recently, or is running even now. " +
                                "Retrying shortly.");
                        Thread.sleep(LOCK_RETRY_TIME);
                        continue;
                    }
                    log.trace("All pre start versioned metadata generators have been "
                            + "processed.");
                    break;
                }

                log.trace("getting generator state");
                RecordMetadataGeneratorState generatorState =
                    getGeneratorState(generatorStateId);
                UUID generatorStateLockId =
                    getMetadataGenerator(generatorState).getLockId();
                // Queued before processing so the release is registered even if
                // processPreStartGenerator throws.
                txman.queueFinallyWork(unlockRunnable(generatorStateLockId));

                log.trace("processing generator");
                processPreStartGenerator(generatorState);
                txman.commit();
            }
            finally {
                txman.forceEnd();
            }
        }
        log.info("Prestart metadata generators complete.");
    }

    /**
     * Returns false as soon as an unfinished state belongs to a prestart class name; true when
     * nothing is unfinished or no prestart generators are configured.
     */
    private boolean allPreStartGeneratorsComplete() {
        List<RecordMetadataGeneratorState> incompleteGenStates = getIncompleteMetadataGenerators();
        Set<String> preStartGeneratorNames = getPrestartMetadataGeneratorNames();
        for (RecordMetadataGeneratorState genState : incompleteGenStates) {
            if (preStartGeneratorNames.contains(genState.getMetadataGeneratorName()) ) {
                return false;
            }
        }
        return true;
    }

    private UUID acquirePreStartGeneratorStateLock() {
        UUID result = null;

        Set<String> preStartGeneratorNames = getPrestartMetadataGeneratorNames();
        // With no prestart names there is nothing to restrict to, so it returns null without
        // running a query or opening a transaction.
        if (preStartGeneratorNames.isEmpty()) {
            return result;
        }

        TxManager txman = repository.getTxManager();
        txman.forceBegin();
        try {
            // OR of name equalities, so only states of configured prestart generators are
            // candidates for the lock.
            Disjunction containsPreStartGeneratorName = Restrictions.disjunction();
            for (String name : preStartGeneratorNames) {
                containsPreStartGeneratorName.add(Restrictions.eq("metadataGeneratorName", name));
            }
            result = acquireLockForGenerator(containsPreStartGeneratorName);
        } finally {
            txman.forceEnd();
        }

        return result;
    }

    private Set<String> getPrestartMetadataGeneratorNames() {
        Set<String> preStartGeneratorNames = new HashSet<String>();
        for (RecordMetadataGenerator generator :
            repository.getConfiguration().getPreStartMetadataGenerators()) {
            preStartGeneratorNames.add(generator.getClass().getName());
        }
        return preStartGeneratorNames;
    }

    /**
     * @return null if no generator states can be locked
     */
    private UUID acquireGeneratorStateLock() {
        // Passing null puts no name restriction on the candidates, so every unfinished state is
        // eligible.
        UUID result = null;
        TxManager txman = repository.getTxManager();
        txman.forceBegin();
        try {
            if (log.isDebugEnabled()) log.debug("Acquire Unupgraded version start ");
            result = acquireLockForGenerator(null);
        } finally {
            txman.forceEnd();
        }
        return result;
    }

    /**
     * Lists unfinished states, optionally narrowed by validGenerators, in the order the query
     * returns them, and returns the id of the first whose HA lock this caller can take, or null.
     * Must run inside a transaction begun by the caller. The HA lock stays held after this
     * transaction commits; the caller releases it through unlockRunnable.
     */
    private UUID acquireLockForGenerator(Disjunction validGenerators) {
        UUID result = null;
        TxManager txman = repository.getTxManager();
        Criteria crit = txman.getSession().createCriteria(RecordMetadataGeneratorState.class);
        crit.add(
            Restrictions.neProperty(
                "scanEndCommit",
                "newestScannedCommit"));
        if (validGenerators != null) crit.add(validGenerators);
        HALockManager lockManager = repository.getHaLockManager();

        List<RecordMetadataGeneratorState> eligibleGeneratorStates = crit.list();
        for (RecordMetadataGeneratorState generatorState : eligibleGeneratorStates) {
            RecordMetadataGenerator generator = getMetadataGenerator(generatorState);
            if (generator == null) {
                // A state whose generator is no longer configured has no lock id, so it is
                // marked complete here and committed below.
                generatorState.setNewestScannedCommit(generatorState.getScanEndCommit());
                continue;
            }
            if (log.isTraceEnabled()) {
                log.debug("Trying to get lock for "+generatorState.getMetadataGeneratorName());
            }

            // The lock is created by id before it is tried; a false result means it could not be
            // taken, and the next eligible state is tried.
            UUID generatorLockId = generator.getLockId();
            lockManager.createLock(generatorLockId);
            if (!lockManager.tryLockIfNotOwner(generatorLockId)) {
                if (log.isDebugEnabled()) {
                    log.debug("Locked out of generator "+generatorState.getMetadataGeneratorName());
                }
                continue;
            }
            if (log.isDebugEnabled()) {
                log.debug("Acquired lock for generator "+generatorState.getMetadataGeneratorName());
            }
            result = generatorState.getId();
            // Stops at the first lock taken, so at most one generator lock is acquired per call.
            break;
        }
        // Also persists the completion marks set for unconfigured generators during the loop, even
        // when no lock was taken.
        txman.commit();
        if (log.isTraceEnabled()) log.trace("Acquired Unupgraded Lock - Finish ");
        return result;
    }

    /**
     * Iterates over persistent records while consuming metadata generators.
     * This causes metadata generators to store the data they wish about the
     * given persistent records.
     *
     * @param generatorState
     *            The generator to run. It describes what commits we need to
     *            start at and end at.
     */
    protected void processGenerator(RecordMetadataGeneratorState generatorState) {
        TxManager txman = repository.getTxManager();
        Session session = txman.getSession();
        PersistentReader reader = new PersistentReader(repository);

        repository.getConfiguration().setAdminSecurity();

        long newestScannedCommit = generatorState.getNewestScannedCommit();
        long totalScanEndCommit = generatorState.getScanEndCommit();

        RecordMetadataGenerator generator = getMetadataGenerator(generatorState);
        // A state whose generator is no longer configured is marked finished instead of being
        // scanned.
        if (generator == null) {
            generatorState.setNewestScannedCommit(totalScanEndCommit);
            return;
        }

        // The batch starts right after the last scanned commit and spans at most 1000 commits.
        // Example: newestScannedCommit 5000 and scanEndCommit 5400 give commits 5001 to 5400 after
        // clamping the end.
        long thisScanStartCommit = newestScannedCommit + 1;
        long thisScanEndCommit = thisScanStartCommit + 999;

        // Clamping the start as well keeps the range non-empty: if newestScannedCommit is already
        // at or past the end, the batch shrinks to the single end commit.
        if (thisScanStartCommit > totalScanEndCommit) {
            thisScanStartCommit = totalScanEndCommit;
        }
        if (thisScanEndCommit > totalScanEndCommit) {
            thisScanEndCommit = totalScanEndCommit;
        }

        // Clearing this generator's rows for the range first means a rerun of the same batch,
        // after a failure or a version reset, replaces its metadata instead of duplicating it.
        deleteExistingMetadata(
                thisScanStartCommit, thisScanEndCommit, generator,
                "GenericRecordMetadata");

        // Collected into a set, so a record returned more than once by the query is processed only
        // once.
        Set<PersistentRecord> persistentRecords = getPersistentsForGenerator(
                generator, thisScanStartCommit, thisScanEndCommit);

        for (PersistentRecord record : persistentRecords) {
            try {
                Persistent persistent = reader.restore(record, true);
                Collection<RecordMetadata> metadata =
                    generator.generateMetadata(record, persistent);
                // A null result means the generator has nothing to store for this record.
                if (metadata != null) {
                    for (RecordMetadata metadatum : metadata) {
                        session.save(metadatum);
                    }
                }
            }
            catch (Exception e) {
                // The first failing record aborts the whole batch; the message names its path and
                // commit so it can be found.
                throw new RuntimeException(
                    "Failed to handle record "
                        + record.getPath() + "#" + record.getCommit(), e);
            }
        }

        // Progress only becomes durable when the caller commits the surrounding transaction.
        generatorState.setNewestScannedCommit(thisScanEndCommit);
    }

    /**
     * Same batching as processGenerator, but rows are deleted from the generator's own metadata
     * table without a generator-name condition, and records come from latest, non-deleted version
     * entries instead of every record in the range.
     */
    protected void processPreStartGenerator(RecordMetadataGeneratorState generatorState) {
        TxManager txman = repository.getTxManager();
        Session session = txman.getSession();
        PersistentReader reader = new PersistentReader(repository);

        repository.getConfiguration().setAdminSecurity();

        long newestScannedCommit = generatorState.getNewestScannedCommit();
        long totalScanEndCommit = generatorState.getScanEndCommit();

        // Looked up among the prestart generators, not the regular ones.
        PreStartRecordMetadataGenerator generator = getPreStartMetadataGenerator(generatorState);

        if (generator == null) {
            generatorState.setNewestScannedCommit(totalScanEndCommit);
            return;
        }

        long thisScanStartCommit = newestScannedCommit + 1;
        long thisScanEndCommit = thisScanStartCommit + 999;

        thisScanStartCommit = Math.min(thisScanStartCommit, totalScanEndCommit);
        thisScanEndCommit   = Math.min(thisScanEndCommit, totalScanEndCommit);

        log.trace("deleting existing metadata");
        // Passing null drops the name condition, so every row of that table in the commit range is
        // deleted.
        deleteExistingMetadata(thisScanStartCommit, thisScanEndCommit, null,
                generator.getMetadataTableName());

        log.trace("getting persistents");
        Set<PersistentRecord> persistentRecords = getPersistentsForPreStartGenerator(
                generator,  thisScanStartCommit, thisScanEndCommit);

        for (PersistentRecord record : persistentRecords) {
            try {
                Persistent persistent = reader.restore(record, true);
                Collection<RecordMetadata> metadata =
                    generator.generateMetadata(record, persistent, true);
                if (metadata != null) {
                    for (RecordMetadata metadatum : metadata) {
                        session.save(metadatum);
                    }
                }
            }
            catch (Exception e) {
                throw new RuntimeException(
                    "Failed to handle record "
                        + record.getPath() + "#" + record.getCommit(), e);
            }
        }

        generatorState.setNewestScannedCommit(thisScanEndCommit);
    }

    /**
     * When several configured generators share the class name, the last one wins; returns null
     * when none match.
     */
    private RecordMetadataGenerator getMetadataGenerator(RecordMetadataGeneratorState generatorState) {
        RecordMetadataGenerator result = null;
        String generatorName = generatorState.getMetadataGeneratorName();

        // Find the configured generator whose class name matches; null if none.
        for (RecordMetadataGenerator generator : repository.getConfiguration().getMetadataGenerators()) {
            if (generatorName.equals(generator.getClass().getName())) {
                result = generator;
            }
        }

        return result;
    }

    /**
     * Same match as getMetadataGenerator but over the prestart generators, so a state can resolve
     * here and not there, or the reverse.
     */
    private PreStartRecordMetadataGenerator getPreStartMetadataGenerator(RecordMetadataGeneratorState generatorState) {
        PreStartRecordMetadataGenerator result = null;
        String generatorName = generatorState.getMetadataGeneratorName();

        // Find the configured generator whose class name matches; null if none.
        for (PreStartRecordMetadataGenerator generator : repository.getConfiguration().getPreStartMetadataGenerators()) {
            if (generatorName.equals(generator.getClass().getName())) {
                result = generator;
            }
        }

        return result;
    }

    /**
     * @param startCommit
     *            The commit that we want to start with.
     * @param endCommit
     *            The commit that we want to end with.
     *
     * @return A set of all of the persistents that should be processed by this
     *         generator.
     */
    private Set<PersistentRecord> getPersistentsForGenerator(
            RecordMetadataGenerator metadataGenerator,
            long startCommit, long endCommit) {

        Set<PersistentRecord> result = new HashSet<PersistentRecord>();
        TxManager txman = repository.getTxManager();

        // Get a list of all persistents that match the commit range and are a
        // part of the filters in this metadata generator.
        Criteria criteria = txman.getSession().createCriteria(
            PersistentRecord.class);

        // Both bounds are inclusive, so a batch of 1 to 1000 covers exactly 1000 commits.
        criteria.add(Restrictions.ge("commit.id", startCommit));
        criteria.add(Restrictions.le("commit.id", endCommit));

        Collection<RecordMetadataGenerator.GeneratorFilter> filters = metadataGenerator.getFilters();
        // Filters are OR'ed, and with no filters every record in the range is returned. Example:
        // DIRECTORY EQ one value and PATH LIKE a pattern selects records matching either.
        if (filters != null && !filters.isEmpty()) {
            Disjunction disjunction = Restrictions.disjunction();

            for (RecordMetadataGenerator.GeneratorFilter filter : filters) {
                // Stays null for any field other than DIRECTORY or PATH.
                String field_name = null;

                if (filter.getField() == RecordMetadataGenerator.GeneratorFilterField.DIRECTORY) {
                    field_name = "directory";
                }
                else if (filter.getField() == RecordMetadataGenerator.GeneratorFilterField.PATH) {
                    field_name = "path";
                }

                if (filter.getComparison() == RecordMetadataGenerator.GeneratorFilterComparison.EQ) {
                    disjunction.add(Restrictions.eq(
                        field_name, filter.getValue()));
                }
                else if (filter.getComparison()
                    == RecordMetadataGenerator.GeneratorFilterComparison.LIKE) {
                    disjunction.add(Restrictions.like(
                        field_name, filter.getValue()));
                }
            }

            criteria.add(disjunction);
        }

        // A JDBC fetch-size hint matching the 1000-commit batch width; the full list is still
        // loaded by list().
        criteria.setFetchSize(1000);
        for (Object raw_result : criteria.list()) {
            result.add((PersistentRecord) raw_result);
        }

        return result;
    }

    private Set<PersistentRecord> getPersistentsForPreStartGenerator(
            RecordMetadataGenerator metadataGenerator,
            long startCommit, long endCommit) {

        Set<PersistentRecord> result = new HashSet<PersistentRecord>();
        TxManager txman = repository.getTxManager();

        // Queries latest-version entries instead of all records, so only each item's newest
        // version in the range, and only if not deleted, is processed.
        Criteria criteria = txman.getSession().createCriteria(
            LatestVersionEntry.class);

        // This entity's commit property is compared directly, whereas the regular query compares
        // commit.id.
        criteria.add(Restrictions.ge("commit", startCommit));
        criteria.add(Restrictions.le("commit", endCommit));

        criteria.add(Restrictions.eq("deleted", false));

        Collection<RecordMetadataGenerator.GeneratorFilter> filters = metadataGenerator.getFilters();
        if (filters != null && !filters.isEmpty()) {
            Disjunction disjunction = Restrictions.disjunction();

            for (RecordMetadataGenerator.GeneratorFilter filter : filters) {
                String field_name = null;

                if (filter.getField() == RecordMetadataGenerator.GeneratorFilterField.DIRECTORY) {
                    field_name = "directory";
                }
                else if (filter.getField() == RecordMetadataGenerator.GeneratorFilterField.PATH) {
                    field_name = "path";
                }

                if (filter.getComparison() == RecordMetadataGenerator.GeneratorFilterComparison.EQ) {
                    disjunction.add(Restrictions.eq(
                        field_name, filter.getValue()));
                }
                else if (filter.getComparison()
                        == RecordMetadataGenerator.GeneratorFilterComparison.LIKE) {
                    disjunction.add(Restrictions.like(
                        field_name, filter.getValue()));
                }
            }

            criteria.add(disjunction);
        }

        criteria.setFetchSize(1000);
        // The projection makes the query return each entry's record instead of the entry itself.
        criteria.setProjection(Projections.property("record"));
        for (Object raw_result : criteria.list()) {
            result.add((PersistentRecord) raw_result);
        }

        return result;
    }

    /**
     * Delete all metadata in the given range that was made by the given
     * generator. We want to delete all metadata so if the generation function
     * changes, we don't give false information about persistents.
     *
     * @param startCommit
     *            The first commit that data should be deleted for.
     * @param endCommit
     *            The last commit that data should be deleted for.
     * @param metadataGenerator
     *            The generator that metadata should be deleted for.
     */
    private void deleteExistingMetadata(
            Long startCommit, Long endCommit,
            RecordMetadataGenerator metadataGenerator,
            String tableName) {

        TxManager txman = repository.getTxManager();


        // tableName is an HQL entity name joined into the statement text; the commit bounds and
        // generator name are bound as parameters.
        String queryString =
                "delete from " + tableName + " "
                + "where recordCommit >= :startCommit "
                + "and recordCommit <= :endCommit ";

        // The name condition matches by generator class name, the same key the state rows use.
        if (metadataGenerator != null) {
            queryString += "and metadataGeneratorName" + " = "
                    + ":generatorName";
        }

        Query deleteQuery = txman.getSession().createQuery(
                queryString);
        deleteQuery.setParameter("startCommit", startCommit);
        deleteQuery.setParameter("endCommit", endCommit);
        if (metadataGenerator != null) {
            deleteQuery.setParameter("generatorName",
                metadataGenerator.getClass().getName());
        }

        // An HQL bulk delete runs directly in the database within the current transaction, so it
        // is rolled back with the batch if it never commits.
        deleteQuery.executeUpdate();
    }

    /**
     * @return a list of all Metadata Generator States that haven't caught up to
     *         the current version.
     */
    public List<RecordMetadataGeneratorState> getIncompleteMetadataGenerators() {
        // Used by run to decide when to stop and by allPreStartGeneratorsComplete; needs an open
        // transaction on the session.
        TxManager txman = repository.getTxManager();
        Criteria crit = txman.getSession().createCriteria(
            RecordMetadataGeneratorState.class);
        crit.add(
            Restrictions.neProperty(
                "scanEndCommit",
                "newestScannedCommit"));

        return crit.list();
    }

    /**
     * Returns a list of all metadata generator states.
     *
     * @return A list of all metadata generator states.
     */
    public List<RecordMetadataGeneratorState> getAllMetadataGeneratorState() {
        TxManager txman = repository.getTxManager();
        Criteria crit = txman.getSession().createCriteria(
            RecordMetadataGeneratorState.class);
        return crit.list();
    }

    /**
     * Gets the generator state with the given ID. Auto-locks it for update.
     *
     * @param id The ID of the generator state we want to retrieve.
     * @return The generator state.
     */
    private RecordMetadataGeneratorState getGeneratorState(UUID id) {
        TxManager txman = repository.getTxManager();
        Session session = txman.getSession();
        // LockOptions.UPGRADE requests a pessimistic row lock held until the transaction ends, so
        // concurrent updates of the same state wait.
        return (RecordMetadataGeneratorState) session.get(
            RecordMetadataGeneratorState.class, id, LockOptions.UPGRADE);
    }

    /**
     * The lock id is captured when the runnable is created, so it unlocks the lock that was taken
     * even if configuration changes later.
     */
    private Runnable unlockRunnable(final UUID lockId) {
        return new Runnable() {
            public void run() {
                repository.getHaLockManager().unlock(lockId);
            }
        };
    }

    /**
     * Setting the flag under the monitor and notifying wakes a run that is waiting;
     * runPreStartMetadataGenerators only sees it at its next loop check, not during its retry
     * sleep.
     */
    public void shutdown() {
        synchronized (repositorySynchronizer) {
            shutdown = true;
            repositorySynchronizer.notifyAll();
        }
    }
}
