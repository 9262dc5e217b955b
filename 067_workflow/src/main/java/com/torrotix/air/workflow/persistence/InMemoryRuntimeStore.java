/*
 * Implements the workflow runtime store on a single concurrent map, keyed by UUID, that holds
 * workflow records, workflow traces and dispatched tasks side by side. Loads check or cast the
 * value's type, and the per-workflow task queries scan every entry. Its transaction manager gives
 * no isolation or rollback. It only runs queued callbacks when commit and end are called, and
 * those callbacks sit in thread-local lists shared by every manager this store hands out.
 */
package com.torrotix.air.workflow.persistence;

import com.torrotix.air.workflow.DispatchedTask;
import com.torrotix.air.workflow.WorkflowRecord;
import com.torrotix.air.workflow.trace.WorkflowMetadata;
import com.torrotix.air.workflow.trace.WorkflowTrace;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class InMemoryRuntimeStore implements WorkflowRuntimeStore {

    /**
     * Values of three types share one key space, so on read a record, trace or task is told apart
     * only by instanceof checks.
     */
    protected Map<UUID, Object> store = new ConcurrentHashMap<UUID, Object>();

    /**
     * Per-thread queues; null means nothing is queued on this thread.
     */
    protected ThreadLocal<List<Runnable>> postCommitWork = new ThreadLocal<List<Runnable>>();
    protected ThreadLocal<List<Runnable>> finallyWork = new ThreadLocal<List<Runnable>>();

    @Override
    public boolean isCausedByConcurrentModification(Throwable t) {
        // The map applies writes directly without version checks, so no throwable is classed as a
        // conflict.
        return false;
    }

    @Override
    public TransactionManager getTransactionManager() {
        // A new manager is made per call, but its state lives in this store's thread locals, so
        // work queued through one manager is run by another on the same thread.
        return new InMemoryTransactionManager();
    }

    @Override
    public WorkflowRecord loadWorkflowRecord(UUID id) {
        Object result = store.get(id);
        // An id that holds a trace or a task yields null instead of a ClassCastException.
        if (!(result instanceof WorkflowRecord)) {
            result = null;
        }
        return (WorkflowRecord) result;
    }

    public WorkflowMetadata loadWorkflowMetadata(UUID id) {
        // Metadata is not kept in memory, so every lookup returns null.
        return null;
    }

    @Override
    public void storeWorkflowRecord(WorkflowRecord record) {
        store.put(record.getId(), record);
    }

    @Override
    public void deleteWorkflowRecordAndWriteTrace(UUID id) {
        // The record is replaced by a trace built from its workflow, and a missing id does
        // nothing. An IOException from building the trace is rethrown unchecked after the record
        // has already been removed.
        WorkflowRecord workflow = (WorkflowRecord) store.remove(id);
        try {
            if (workflow != null) {
                WorkflowTrace trace = WorkflowTrace.fromWorkflow(workflow.getWorkflow());
                store.put(trace.getId(), trace);
            }
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public DispatchedTask loadDispatchedTask(UUID id) {
        return (DispatchedTask) store.get(id);
    }

    @Override
    public void storeDispatchedTask(DispatchedTask task) {
        store.put(task.getId(), task);
    }

    @Override
    public void deleteDispatchedTask(UUID id) {
        store.remove(id);
    }
    
    private List<DispatchedTask> getDispatchedTasksForWorkflowId(UUID id) {
        List<DispatchedTask> dispatchedTasks = new ArrayList<DispatchedTask>();
        // Full scan of the map, so the cost grows with everything stored, not only with this
        // workflow's tasks. Tasks in every dispatched state are included.
        for (UUID key : store.keySet()) {
            Object object = store.get(key);
            if (object instanceof DispatchedTask) {
                DispatchedTask task = (DispatchedTask)object;
                if (id.equals(task.getWorkflowId())) {
                    dispatchedTasks.add(task);
                }
            }
        }
        return dispatchedTasks;
    }

    @Override
    public void deleteAllDispatchedTasks(UUID id) {
        List<DispatchedTask> dispatchedTaskIds = getDispatchedTasksForWorkflowId(id);
        for (DispatchedTask task : dispatchedTaskIds) {
            store.remove(task.getId());
        }
    }

    @Override
    public DispatchedTask loadNextDispatchedTask(UUID workflowId) {
        List<DispatchedTask> dispatchedTasks = getDispatchedTasksForWorkflowId(workflowId);
        DispatchedTask result = null;
        for (DispatchedTask task : dispatchedTasks) {
            // Keeps the highest-priority dispatched task. On ties the strict comparison keeps the
            // first one seen: priorities 3, 5, 5 give the first 5 reached, and map iteration order
            // is not fixed.
            if (task.isDispatched() && 
                    (result == null || result.getPriority() < task.getPriority())) {
                result = task;
            }
        }
        return result;
    }

    @Override
    public int loadDispatchedTaskCount(UUID workflowId) {
        // Counts the workflow's tasks whether or not they are dispatched.
        return getDispatchedTasksForWorkflowId(workflowId).size();
    }

    @Override
    public WorkflowTrace loadWorkflowTrace(UUID id) {
        Object result = store.get(id);
        if (!(result instanceof WorkflowTrace)) {
            result = null;
        }
        return (WorkflowTrace) result;
    }

    @Override
    public List<WorkflowTrace> loadExecutingWorkflowTraces() {
        List<WorkflowTrace> result = new ArrayList<WorkflowTrace>();
        
        for (UUID key : store.keySet()) {
            Object object = store.get(key);
            if (object instanceof WorkflowTrace) {
                WorkflowTrace trace = (WorkflowTrace)object;
                // A trace with no result is treated as still executing.
                if (trace.getResult() == null) {
                    result.add(trace);
                }
            }
        }
        
        return result;
    }

    @Override
    public Map<UUID, WorkflowTrace> loadWorkflowTraces(List<UUID> ids) {
        Map<UUID, WorkflowTrace> result = new HashMap<UUID, WorkflowTrace>();
        
        for (UUID id : ids) {
            // Every requested id gets an entry; ids with nothing stored map to null.
            result.put(id, (WorkflowTrace)store.get(id));
        }

        return result;
    }
    
    
    private class InMemoryTransactionManager implements TransactionManager {
        
        @Override
        public void begin() {
            // no transactional state to set up for the in-memory store
        }

        @Override
        public void end() {
            // Finally work is read before both queues are cleared. Post-commit work that was never
            // committed is dropped, and the thread's queues start empty next time.
            List<Runnable> work = finallyWork.get();
            InMemoryRuntimeStore.this.postCommitWork.set(null);
            InMemoryRuntimeStore.this.finallyWork.set(null);
            
            if (work != null) {
                for (Runnable r : work) {
                    r.run();
                }
            }
        }

        @Override
        public void commit() {
            List<Runnable> work = postCommitWork.get();
            // Cleared before running, so work queued by a running callback goes to a fresh list
            // that the next commit runs or end discards.
            postCommitWork.set(null);
            
            if (work != null) {
                for (Runnable r : work) {
                    r.run();
                }
            }
        }

        @Override
        public void queuePostCommitWork(Runnable r) {
            List<Runnable> work = postCommitWork.get();
            if (work == null) {
                work = new ArrayList<Runnable>();
                postCommitWork.set(work);
            }
            work.add(r);
        }

        @Override
        public void queueFinallyWork(Runnable r) {
            List<Runnable> work = finallyWork.get();
            if (work == null) {
                work = new ArrayList<Runnable>();
                finallyWork.set(work);
            }
            work.add(r);
        }
    }
}
