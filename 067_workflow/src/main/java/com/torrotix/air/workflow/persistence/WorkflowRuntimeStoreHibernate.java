/*
 * Implements the workflow runtime store on Hibernate, reading and writing workflow records,
 * dispatched tasks, metadata and trace records through the session of a shared TxManager. Most
 * methods rely on a transaction the caller opened through getTransactionManager, whose adapter
 * forwards straight to that TxManager. The trace-loading methods instead begin, commit and end
 * their own transaction. A finished workflow is archived by deleting its record and writing a
 * trace record in its place. Trace lookups check live records before archived ones.
 */
package com.torrotix.air.workflow.persistence;

import com.torrotix.air.workflow.DispatchedTask;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.air.workflow.WorkflowImpl;
import com.torrotix.air.workflow.WorkflowPerfTracer;
import com.torrotix.air.workflow.WorkflowPerfTracerLookup;
import com.torrotix.air.workflow.WorkflowRecord;
import com.torrotix.air.workflow.trace.WorkflowMetadata;
import com.torrotix.air.workflow.trace.WorkflowTrace;
import com.torrotix.air.workflow.trace.WorkflowTraceRecord;
import com.torrotix.commons.util.Check;
import com.torrotix.persistence.hibernate.TxManager;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.hibernate.Criteria;
import org.hibernate.LockOptions;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.StaleStateException;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public class WorkflowRuntimeStoreHibernate implements WorkflowRuntimeStore {

    private final TxManager txman;

    public WorkflowRuntimeStoreHibernate(TxManager txman) {
        Check.nonNull(txman);
        this.txman = txman;
    }

    @Override
    public boolean isCausedByConcurrentModification(Throwable t) {
        // Checks only the throwable itself, not its cause chain, so a StaleStateException wrapped
        // in another exception is not recognised.
        return t instanceof StaleStateException;
    }

    public WorkflowRuntimeStore.TransactionManager getTransactionManager() {
        // A fresh adapter per call, each delegating to the same TxManager, so begin, commit, end
        // and queued work all act on its current transaction.
        return new WorkflowRuntimeStore.TransactionManager() {
            @Override
            public void begin() {
                txman.begin();
            }

            @Override
            public void end() {
                txman.end();
            }

            @Override
            public void commit() {
                txman.commit();
            }

            @Override
            public void queuePostCommitWork(Runnable r) {
                txman.queuePostCommitWork(r);
            }

            @Override
            public void queueFinallyWork(Runnable r) {
                txman.queueFinallyWork(r);
            }
        };
    }

    @Override
    public WorkflowRecord loadWorkflowRecord(UUID id) {
        WorkflowPerfTracer tracer = WorkflowPerfTracerLookup.get();
        tracer.willLoadWorkflow(id);

        // LockOptions.UPGRADE takes a pessimistic row lock (SELECT ... FOR UPDATE on most
        // databases) that is held until the transaction ends, so others locking the same workflow
        // wait. Returns null when no row exists.
        WorkflowRecord record = (WorkflowRecord) getSession().get(
                WorkflowRecord.class, id, LockOptions.UPGRADE);

        tracer.didLoadWorkflow(id);

        return record;
    }

    public WorkflowMetadata loadWorkflowMetadata(UUID id) {
        // Locked the same way as workflow records.
        return (WorkflowMetadata) getSession().get(WorkflowMetadata.class, id, 
                LockOptions.UPGRADE);
    }
    
    
    @Override
    public void storeWorkflowRecord(WorkflowRecord record) {
        getSession().persist(record);
    }

    @Override
    public void deleteWorkflowRecordAndWriteTrace(UUID id) {
        Session session = getSession();
        // Goes through loadWorkflowRecord, so the record is locked and the load is traced before
        // it is archived.
        WorkflowRecord record = loadWorkflowRecord(id);
        if (null != record) {
            try {
                WorkflowTrace trace = WorkflowTrace.fromWorkflow(record.getWorkflow());
                // The trace record is persisted before the workflow record is deleted. The flush
                // sends both statements now, so database errors surface here rather than at
                // commit.
                session.persist(new WorkflowTraceRecord(trace));
                session.delete(record);
                session.flush();
            }
            catch (GeneralSecurityException gse) {
                throw new RuntimeException("Failed to delete workflow record or write trace",gse);
            }
            catch (IOException e) {
                throw new RuntimeException("Failed to delete workflow record or write trace",e);
            }
        }
    }

    @Override
    public DispatchedTask loadDispatchedTask(UUID id) {
        return (DispatchedTask) getSession().get(DispatchedTask.class, id);
    }

    @Override
    public void storeDispatchedTask(DispatchedTask task) {
        getSession().persist(task);
    }

    @Override
    public void deleteDispatchedTask(UUID id) {
        // Loaded first because Session.delete needs an entity; a missing id is ignored.
        DispatchedTask record = loadDispatchedTask(id);
        if (null != record) {
            getSession().delete(record);
        }
    }

    @Override
    public void deleteAllDispatchedTasks(UUID workflowId) {
        // A single HQL bulk delete removes every task of the workflow, dispatched or not, without
        // loading them into the session.
        Query query = getSession()
                .createQuery("delete DispatchedTask where workflowId = :workflowId");
        query.setParameter("workflowId", workflowId);
        query.executeUpdate();
    }

    @Override
    public DispatchedTask loadNextDispatchedTask(UUID workflowId) {
 
        Criteria criteria = getSession().createCriteria(DispatchedTask.class);
        criteria.add(Restrictions.eq("dispatched", true));
        criteria.add(Restrictions.eq("workflowId", workflowId));
        // Sorting by priority descending and taking one result gives the highest-priority
        // dispatched task; uniqueResult returns null when there is none.
        criteria.addOrder(Order.desc("priority"));
        criteria.setMaxResults(1);

        return (DispatchedTask) criteria.uniqueResult();
    }

    @Override
    public int loadDispatchedTaskCount(UUID workflowId) {
        Criteria criteria = getSession().createCriteria(DispatchedTask.class);
        criteria.add(Restrictions.eq("dispatched", true));
        criteria.add(Restrictions.eq("workflowId", workflowId));
        // The row-count projection returns a Number, converted to int, and counts only dispatched
        // tasks.
        criteria.setProjection(Projections.rowCount());
        return ((Number) criteria.uniqueResult()).intValue();
    }

    @Override
    public WorkflowTrace loadWorkflowTrace(UUID id) {
        WorkflowTrace result = null;

        // Runs in its own transaction: it commits on success, and end is called in finally whether
        // or not commit ran.
        txman.begin();
        try {
            // Live records are tried first, with no lock. The archived trace record is read only
            // when no live record exists, so a running workflow's trace reflects its current
            // state.
            WorkflowRecord record = (WorkflowRecord) getSession().get(WorkflowRecord.class, id);            
            if (null != record) {
                try {
                    result = WorkflowTrace.fromWorkflow(record.getWorkflow());
                }
                catch (IOException e) {
                    throw new RuntimeException(e.getMessage(), e);
                }
            }
            else {
                WorkflowTraceRecord traceRecord = (WorkflowTraceRecord) getSession().get(
                        WorkflowTraceRecord.class, id);
                if (null != traceRecord) {
                    result = traceRecord.getWorkflowTrace();
                }
            }
            txman.commit();
        }
        finally {
            txman.end();
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<WorkflowTrace> loadExecutingWorkflowTraces() {
        List<WorkflowTrace> result = new ArrayList<WorkflowTrace>();

        txman.begin();
        try {
            Criteria criteria = getSession().createCriteria(WorkflowRecord.class);
            for (Object rawRecord : criteria.list()) {
                WorkflowRecord record = (WorkflowRecord) rawRecord;
                
                WorkflowImpl workflow;
                try {
                    workflow = record.getWorkflow();
                }
                catch (IOException e) {
                    throw new RuntimeException("Failed to restore a workflow", e);
                }
                // Every workflow record is loaded and deserialised, and only those with status
                // EXECUTING become traces. An IOException from any one record aborts the whole
                // call.
                if (workflow.getExecutionStatus() == ExecutionStatus.EXECUTING) {
                    WorkflowTrace trace = WorkflowTrace.fromWorkflow(workflow);
                    result.add(trace);
                }
            }

            txman.commit();
        }
        finally {
            txman.end();
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<UUID, WorkflowTrace> loadWorkflowTraces(List<UUID> ids) {
        Map<UUID, WorkflowTrace> result = new HashMap<UUID, WorkflowTrace>();

        // An empty list returns an empty map without opening a transaction.
        if (!ids.isEmpty()) {
            txman.begin();
            try {
                // query the trace records in pages of ids
                int PAGE_SIZE = 500;
                for (int pageIndex = 0; pageIndex < ids.size(); pageIndex += PAGE_SIZE) {
                    List<UUID> page = ids.subList(pageIndex, Math.min(pageIndex + PAGE_SIZE, ids.size()));
                    Criteria criteria = getSession().createCriteria(WorkflowTraceRecord.class);
                    criteria.add(Restrictions.in("id", page));
                    for (Object rawRecord : criteria.list()) {
                        WorkflowTraceRecord record = (WorkflowTraceRecord) rawRecord;
                        WorkflowTrace trace = record.getWorkflowTrace();
                        // Keys come from the traces found, so requested ids with no trace record
                        // are absent from the map.
                        result.put(trace.getId(), trace);
                    }
                }
                txman.commit();
            }
            finally {
                txman.end();
            }
        }
        return result;
    }

    protected Session getSession() {
        // Every store method goes through here, so all calls share whatever session the TxManager
        // currently holds.
        return txman.getSession();
    }
}
