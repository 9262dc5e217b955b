package com.torrotix.air.workflow.trace;

import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.persistence.hibernate.TxManager;

import java.security.GeneralSecurityException;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * This class finds workflow traces in the database that need to be upgraded and upgrades them.
 *
 * This method walks through all the traces, starting with the ID, in order, and picks up "the next set of traces" by
 * using the > function on the UUID/char field.
 *
 * How to use:
 * <pre>
 * WorkflowTraceUpgradeWorker worker = new WorkflowTraceUpgradeWorker(txMgr, 1200, 1000);
 * worker.upgradeTraces();
 * worker.getNumberOfTracesConverted();
 * // Do something else.
 * </pre>
 *
 */
class WorkflowTraceUpgradeWorker {
    private static final Logger log = Logger.getLogger(WorkflowTraceUpgradeWorker.class);
    private final TxManager txManager;
    private final int batchSize;
    private final int batchSleepTime;
    private UUID currentTraceId;
    private int numberOfTracesConverted = 0;

    /**
     * Creates the object to manage WorkflowTraceRecord upgrades.
     *
     * @param transactionMgr the thing that manages the transactions with Hibernate
     * @param batchSizeToWorkOn the batch size in rows to pull from the DB.
     * @param sleepTime the number of milliseconds to sleep between batches.
     */
    WorkflowTraceUpgradeWorker(TxManager transactionMgr, int batchSizeToWorkOn, int sleepTime) {
        txManager = transactionMgr;
        batchSize = batchSizeToWorkOn;
        batchSleepTime = sleepTime;
    }

    /**
     * @return the number of traces converted in calls of upgradeTraces.
     */
    int getNumberOfTracesConverted() {
        return numberOfTracesConverted;
    }

    /**
     * Main entry point for upgrading traces. Will return when the upgrade is finished.
     *
     * @throws GeneralSecurityException when encrypting a trace fails.
     * @throws InterruptedException if the thread is interrupted in the sleep.
     */
    void upgradeTraces() throws GeneralSecurityException, InterruptedException {
        // Each call handles one batch in its own transaction. The sleep happens only between
        // batches, never after the last one.
        while (!updateTracesInternal()) {
            Thread.sleep(batchSleepTime);
        }
    }

    /**
     * Internal method that does the real work of upgrading the traces.
     *  @return true when the job is complete or false to continue.
     *
     */
    private boolean updateTracesInternal() throws GeneralSecurityException {
        int numUpgradedThisRun = 0;
        boolean completed;
        try {
            txManager.forceBegin();

            // The status row holds the ID of the last processed trace.
            WorkflowTraceRecord statusRecord = getWorkflowTraceStatusRow();
            // The status row must exist, and its data must parse as a UUID.
            currentTraceId = UUID.fromString(statusRecord.data);

            // Only ids strictly after the saved position are fetched, so a committed batch is
            // never revisited.
            Criteria crit = createCriteriaForRecords(currentTraceId);
            List<WorkflowTraceRecord> recList = crit.list();
            for (WorkflowTraceRecord rec : recList) {
                // The position advances over every row, including rows already upgraded, so
                // skipped rows are covered too.
                currentTraceId = rec.getId();
                // A null or 0 format means plain JSON. Encrypting it and setting format 1 keeps
                // properties masked on read, as they were before.
                if (rec.format != null && rec.format.intValue() >= 1) {
                    if (log.isTraceEnabled()) {
                        log.trace("Trace already upgraded: " + rec.getId().toString());
                    }
                }
                else {
                    // The record is loaded in this session, so the change is written at commit
                    // without an explicit save.
                    rec.data = CryptStringUtil.encrypt(rec.data);
                    rec.format = 1;
                    numUpgradedThisRun++;
                    if (log.isTraceEnabled()) {
                        log.trace("Updated trace: " + rec.getId().toString());
                    }
                }
            }
            if (log.isDebugEnabled()) {
                log.debug("Completed batch ending at: " + currentTraceId.toString());
            }
            // The position is saved in the same transaction as the batch. If anything fails, both
            // roll back together and the batch is retried.
            statusRecord.data = currentTraceId.toString();
            if (log.isTraceEnabled()) {
                log.trace("Updating workflow trace status row to ID " + currentTraceId.toString());
            }

            // When a batch is done, if the number of returned rows is != the batch size,
            // we are done.
            completed = recList.size() != batchSize;

            // Wrap it up and save the status row.
            if (completed) {
                // On completion the status row is marked format 1 and its position is reset to its
                // own id.
                statusRecord.format = 1;
                statusRecord.data = WorkflowTraceRecord.WORKFLOW_TRACE_STATUS_ID.toString();
                if (log.isDebugEnabled()) {
                    log.debug("Updating workflow trace status row format to 1 and ID to "
                            + statusRecord.data + ". Completed.");
                }
            }
            txManager.commit();
        }
        finally {
            // The transaction always ends, even when the query or encryption throws. In that case
            // the counter is not updated and the exception propagates.
            txManager.forceEnd();
        }
        numberOfTracesConverted += numUpgradedThisRun;
        return completed;
    }

    private WorkflowTraceRecord getWorkflowTraceStatusRow() {
        // Get current position of trace updates
        Session session = txManager.getSession();
        Criteria criteria = session.createCriteria(WorkflowTraceRecord.class);
        criteria.add(Restrictions.eq("id", WorkflowTraceRecord.WORKFLOW_TRACE_STATUS_ID));
        return (WorkflowTraceRecord)criteria.uniqueResult();
    }

    private Criteria createCriteriaForRecords(UUID currentId) {
        // Query for the next batch of traces to update
        Session session = txManager.getSession();
        Criteria crit = session.createCriteria(WorkflowTraceRecord.class);
        // The id column is stored as characters, so both the comparison and the ordering are
        // textual and agree with each other.
        crit.add(Restrictions.gt("id", currentId));
        crit.addOrder(Order.asc("id"));
        crit.setMaxResults(batchSize);
        if (log.isTraceEnabled()) {
            log.trace("Grabbing traces starting after: " + currentId.toString()
                    + " with batch size " + batchSize);
        }
        return crit;
    }
}
