/*
 * Coordinates every workflow action. Creation and continuations are submitted straight to a thread
 * pool. Work on an existing workflow goes through the Scheduler, keyed by workflow id. Each unit
 * of work runs inside TxWrapper, which begins a store transaction, runs the action, commits and
 * ends. Per-workflow tasks load the WorkflowRecord, deserialize it, reattach this runtime, run the
 * task and write the state back. A continuation dispatches its stored task and queues
 * executeWorkflow after commit. When a task moves the workflow to CLOSED, completeWorkflow is
 * scheduled, and it notifies listeners and deletes the workflow's tasks and record.
 */
package com.torrotix.air.workflow;

import com.torrotix.air.workflow.persistence.ActivityGraphStore;
import com.torrotix.air.workflow.persistence.WorkflowRuntimeStore;
import com.torrotix.air.workflow.trace.WorkflowMetadata;
import com.torrotix.commons.util.Check;
import com.torrotix.commons.util.concurrent.NamedThreadFactory;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * This is the central entity of the workflow management system.
 * <p>
 * All workflow actions proceed through this instance. Users interact with it by invoking public
 * methods. Activities send back continuations via the methods invoked by the contexts.
 * <p>
 * When initializing this instance, a {@link WorkflowRuntimeStore} instance is injected
 * where all the state is saved.
 */
public class WorkflowRuntime {
    
    static final Logger log = Logger.getLogger(WorkflowRuntime.class);
    /**
     * When debug is enabled on this logger, worker threads are renamed to include the workflow id
     * while they run a workflow task.
     */
    static final Logger logThreadNames = Logger.getLogger(WorkflowRuntime.class.getName() + ".threadNames");
    
    /**
     * Incremented by onException, so the total of reported failures can be read back through
     * getExceptionCount.
     */
    private final AtomicInteger exceptionCount;
    private final WorkflowRuntimeStore store;
    private final ActivityGraphStore graphStore;
    private final ExecutorService executor;
    private final Scheduler scheduler;
    
    public WorkflowRuntime(WorkflowRuntimeStore persistenceService, ActivityGraphStore graphPersistenceService) {
        // Defaults the thread count to the number of available processors.
        this(persistenceService, graphPersistenceService, Runtime.getRuntime().availableProcessors());
    }
    
    public WorkflowRuntime(WorkflowRuntimeStore ps, ActivityGraphStore agps, int runtimeThreadCount) {
        Check.nonNull(ps);
        Check.nonNull(agps);
        Check.positive(runtimeThreadCount);
       
        this.exceptionCount = new AtomicInteger();
        this.store = ps;
        this.graphStore = agps;
        this.executor = new Executor(runtimeThreadCount);
        // The scheduler is handed the same pool, so all runtime work shares one set of threads.
        this.scheduler = new Scheduler(executor);
    }
    
    public ActivityGraphStore getActivityGraphPersistenceService() {
        return graphStore;
    }
    
    public WorkflowRuntimeStore getPersistenceService() {
        return store;
    }
    
    /** Stops the runtime from working. */
    public void stop() {
        // ThreadPoolExecutor.shutdown rejects new submissions but still runs the tasks already
        // queued.
        this.executor.shutdown();
    }

    public void stopAndWaitForShutdown() throws InterruptedException {
        stop();
        // Long.MAX_VALUE nanoseconds is roughly 292 years, so this in effect waits until every
        // queued task has finished.
        this.executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
    }
    
    /**
     * Creation goes straight to the executor instead of the Scheduler, because there is no stored
     * record yet; the returned Future yields the new record's metadata.
     */
    public Future<WorkflowMetadata> createWorkflow(ActivityGraph graph, Properties env, Map<String, Serializable> runtimeData) {
        Check.nonNull(graph);

        Activity root = graph.getRootActivity();
        if (log.isDebugEnabled()) {
            log.debug("Queueing create workflow for " + root);
        }
        
        // The graph is persisted on the calling thread, so the queued action carries only the
        // string reference and restores the graph inside its transaction.
        String graphRef = this.graphStore.persistActivityGraph(graph);
        CreateAction createAction = new CreateAction(graphRef, env, runtimeData);
        TxWrapper<WorkflowMetadata> tx = new TxWrapper<WorkflowMetadata>(createAction);
        ExceptionLogWrapper<WorkflowMetadata> exWrapper = 
                new ExceptionLogWrapper<WorkflowMetadata>(tx, "Uncaught exception creating workflow for " + root);
        return this.executor.submit(exWrapper);
    }

    public Future<WorkflowMetadata> createWorkflow(ActivityGraph graph, Properties env) {
        return createWorkflow(graph, env, new HashMap<String, Serializable>());
    }
    
    /** Continues an activity after completing an async method call. */
    public Future<?> continueWorkflow(Continuation cont) {
        // Continues with a null argument, which is passed through to the dispatched task
        // unchanged.
        return continueWorkflow(cont, null);
    }
    
    public Future<?> continueWorkflow(Continuation cont, Object argument) {
        Check.nonNull(cont);
        if (log.isDebugEnabled()) {
            log.debug("Queueing continuation " + cont);
        }

        ContinueAction action = 
                new ContinueAction(cont, argument);
        TxWrapper<Void> txWrapperAction = 
                new TxWrapper<Void>(action);
        ExceptionLogWrapper<Void> exWrapper = 
                new ExceptionLogWrapper<Void>(txWrapperAction, "Uncaught exception on continuation " + cont);
        
        if (log.isTraceEnabled()) {
            log.trace("Submitting continuation to executor: " + action + " inside " + txWrapperAction + " inside " + exWrapper);
        }
        
        // Continuations are submitted directly rather than through schedule; the workflow itself
        // is touched only later, by the executeWorkflow queued after commit.
        return this.executor.submit(exWrapper);
    }
    
    /** Begins executing a workflow. */
    public Future<?> startWorkflow(UUID id) {
        Check.nonNull(id);
        if (log.isDebugEnabled()) {
            log.debug("Queueing start workflow " + id);
        }
        
        return schedule(id, new WorkflowTask() {
            public void run(WorkflowImpl workflow) {
                if (log.isDebugEnabled()) {
                    log.debug("Starting workflow");
                }
                workflow.start();
                // Reported only after start returns without throwing.
                WorkflowPerfTracerLookup.get().didStartWorkflow(workflow.getId());
            }
        });
    }
    
    /** Adds a listener for any events of the workflow. */
    public Future<?> addWorkflowEventListener(UUID id, final WorkflowEventListener listener) {
        Check.nonNull(id);
        Check.nonNull(listener);
        if (log.isDebugEnabled()) {
            log.debug("Queueing event listener for workflow " + id);
        }
        
        return schedule(id, new WorkflowTask() {
            public void run(WorkflowImpl workflow) {
                if (log.isDebugEnabled()) {
                    log.debug("Adding listener to workflow");
                }
                // Runs on the loaded copy, so the listener becomes part of the state that is
                // written back and is present on later loads.
                workflow.addWorkflowEventListener(listener);
            }
        });
    }
    
    /** Pauses a workflow. */
    public Future<?> pauseWorkflow(UUID id) {
        Check.nonNull(id);
        if (log.isDebugEnabled()) {
            log.debug("Queueing pause workflow " + id);
        }
        
        return schedule(id, new WorkflowTask() {
            public void run(WorkflowImpl workflow) {
                if (log.isDebugEnabled()) {
                    log.debug("Pausing workflow");
                }
                workflow.pause();
            }
        });
    }
    
    /** Resumes a workflow that was previously paused. */
    public Future<?> resumeWorkflow(UUID id) {
        Check.nonNull(id);
        if (log.isDebugEnabled()) {
            log.debug("Queueing resume workflow " + id);
        }
        
        return schedule(id, new WorkflowTask() {
            public void run(WorkflowImpl workflow) {
                if (log.isDebugEnabled()) {
                    log.debug("Resuming workflow");
                }
                workflow.resume();
                
                UUID id = workflow.getId();
                // executeWorkflow handles one stored task per call, so one run is scheduled per
                // task: with 3 tasks held back during a pause, 3 runs are scheduled.
                int count = WorkflowRuntime.this.store.loadDispatchedTaskCount(id);
                for (int i = 0; i < count; i++) {
                    executeWorkflow(id);
                }
            }
        });
    }
    
    /** Cancels the execution of the root activity. */
    public Future<?> cancelWorkflow(UUID id) throws Exception {
        Check.nonNull(id);
        if (log.isDebugEnabled()) {
            log.debug("Queueing cancel workflow " + id);
        }
        
        return schedule(id, new WorkflowTask() {
            public void run(WorkflowImpl workflow) {
                if (log.isDebugEnabled()) {
                    log.debug("Canceling workflow");
                }
                workflow.cancel();
            }
        });
    }

    void onException(Throwable t) {
        // Any caller can report a failure here; each report is counted and logged at error level
        // with the throwable as the message.
        this.exceptionCount.incrementAndGet();
        log.error(t, t);
    }
    
    int getExceptionCount() {
        return exceptionCount.get();
    }
    
    //*****************************************************************************************
    // HELPER METHODS
    //*****************************************************************************************
    
    /** Executes the next pending activity in a workflow. */
    Future<?> executeWorkflow(UUID id) {
        return schedule(id, new WorkflowTask() {
            public void run(WorkflowImpl workflow) {
                UUID workflowId = workflow.getId();
                // The next task is loaded before the pause check; while paused it is neither run
                // nor deleted, and stays stored for resumeWorkflow to pick up.
                DispatchedTask task = store.loadNextDispatchedTask(workflowId);
                
                if (!workflow.isPaused()) {
                    if (task != null) {
                        UUID taskId = task.getId();
                        WorkflowPerfTracerLookup.get().didContinueWorkflow(workflowId, taskId);
                        task.execute(workflow);
                        // The task is deleted only after execute returns, in the same transaction,
                        // so a failing task is not removed.
                        store.deleteDispatchedTask(taskId);
                    }
                }
                else {
                    log.debug("The workflow is paused");
                }
            }
        });
    }
    
    /** Performs whatever actions need to be taken at the completion of a workflow. */
    Future<?> completeWorkflow(UUID id) {
        return schedule(id, new WorkflowTask() {
            public void run(WorkflowImpl workflow) {
                UUID workflowId = workflow.getId();
                WorkflowPerfTracer tracer = WorkflowPerfTracerLookup.get();
                tracer.willCompleteWorkflow(workflowId);
                // The finally block deletes the workflow's tasks and record even when a listener
                // throws; didCompleteWorkflow is reached only if completed returns normally.
                try {
                    workflow.completed();
                }
                finally {
                    tracer.willDeleteWorkflow(workflowId);
                    WorkflowRuntime.this.store.deleteAllDispatchedTasks(workflowId);
                    WorkflowRuntime.this.store.deleteWorkflowRecordAndWriteTrace(workflowId);
                    tracer.didDeleteWorkflow(workflowId);
                }
                tracer.didCompleteWorkflow(workflowId);
            }
        });
    }
    
    /** Schedules the task to run, possibly in another thread. */
    Future<?> schedule(UUID id, WorkflowTask task) {
        // Every scheduled task runs inside its own transaction; the workflow id is passed so the
        // Scheduler can associate the work with that workflow.
        WorkflowTaskAction action = new WorkflowTaskAction(id, task);
        return scheduler.schedule(id, new TxWrapper<Void>(action));
    }
    
    //*****************************************************************************************
    // SAVING/LOADING
    //*****************************************************************************************
    
    class WorkflowTaskAction implements Callable<Void> {
        final UUID id;
        final WorkflowTask task;
        
        WorkflowImpl workflow;
        
        WorkflowTaskAction(UUID id, WorkflowTask task) {
            this.id = id;
            this.task = task;
        }
        
        public Void call() throws Exception {
            String name = null;
            
            if (logThreadNames.isDebugEnabled()) {
                name = Thread.currentThread().getName();
                // The original thread name is kept in name, so the finally block can restore it.
                Thread.currentThread().setName(name + ": (wfid=" + id + ")");
            }
            
            try {
                WorkflowRecord record = store.loadWorkflowRecord(id);
                
                // A missing record, for example after completeWorkflow has deleted it, turns the
                // task into a no-op.
                if (record != null) {
                    workflow = record.getWorkflow();
                    workflow.reinitTransients(store, WorkflowRuntime.this);
                    
                    ExecutionStatus prevStatus = workflow.getExecutionStatus();
                    task.run(workflow);
                    ExecutionStatus currStatus = workflow.getExecutionStatus();
                    
                    // Only a change into CLOSED during this task triggers completion, so a task
                    // that runs on an already closed workflow does not schedule completion again.
                    if (prevStatus != currStatus && currStatus == ExecutionStatus.CLOSED) {
                        completeWorkflow(id);
                    }
                    
                    // Writing back is required, because the record returned a deserialized copy
                    // and the task changed only that copy.
                    record.setWorkflow(workflow);
                }
            }
            finally {
                if (name != null) {
                    Thread.currentThread().setName(name);
                }
            }

            return null;
        }
    }
    
    /**
     * Restores the persisted graph, builds a new WorkflowImpl from its root activity, and stores
     * the first WorkflowRecord in the current transaction.
     */
    class CreateAction implements Callable<WorkflowMetadata> {
        final String graphRef;
        final Properties props;
        final Map<String, Serializable> runtimeData; 
        
        public CreateAction(String graphRef, Properties props, Map<String, Serializable> runtimeData) {
            this.graphRef = graphRef;
            this.props = props;
            this.runtimeData = runtimeData;
        }

        public WorkflowMetadata call() throws Exception {
            ActivityGraph graph = WorkflowRuntime.this.graphStore.restoreActivityGraph(graphRef);
            Activity root = graph.getRootActivity();
            WorkflowImpl workflow = 
                    new WorkflowImpl(root, props, runtimeData, WorkflowRuntime.this.store, WorkflowRuntime.this);
            WorkflowRecord record = new WorkflowRecord(workflow);
            WorkflowRuntime.this.store.storeWorkflowRecord(record);
            
            return record.getMetadata();
        }
        
    }
    
    /**
     * Implementing CommitExceptionHandler makes TxWrapper pass failures to exception instead of
     * rethrowing them from the Future.
     */
    class ContinueAction implements Callable<Void>, CommitExceptionHandler {
        final Continuation cont;
        final Object argument;
        
        ContinueAction(Continuation cont, Object argument) {
            this.cont = cont;
            this.argument = argument;
        }
        
        public Void call() throws Exception {
            DispatchedTask task = WorkflowRuntime.this.store.loadDispatchedTask(cont.getTaskId());
            
            if (log.isTraceEnabled()) {
                log.trace("Calling +" + this + ":" + 
                        "\nLoading dispatched task: " + cont.getTaskId() + 
                        "\nRestored result: " + task);
            }
            
            // An unknown task id, for example one already run and deleted, makes the continuation
            // do nothing.
            if (task != null) {
                task.setMethodData(this.argument);
                task.dispatch();
                
                if (log.isTraceEnabled()) {
                    log.trace(this + " succesfully dispatched task " + task);
                }
                
                WorkflowPerfTracerLookup.get().willContinueWorkflow(this.cont.getWorkflowId(), this.cont.getTaskId());
                
                WorkflowRuntimeStore.TransactionManager txman = WorkflowRuntime.this.store.getTransactionManager();
                // Queued as post-commit work, so executeWorkflow is scheduled only after this
                // transaction's dispatch has been committed.
                txman.queuePostCommitWork(new Runnable() {
                    public void run() {
                        executeWorkflow(cont.getWorkflowId());
                    }
                });
            }

            return null;
        }
        
        public void exception(Throwable t) {
            WorkflowRuntimeStore s = WorkflowRuntime.this.store;
            // Failures caused by concurrent modification are logged at debug level only; every
            // other failure is logged as an error.
            if (s != null && s.isCausedByConcurrentModification(t)) {
                if (log.isDebugEnabled()) {
                    log.debug("Concurrent modification for continuation " + this.cont, t);
                }
            }
            else {
                log.error("Commit exception for continuation " + this.cont, t);
            }
        }
    }
    
    /**
     * Brackets an action in a store transaction: begin, call, commit, then end in all cases. A
     * failure from either the action or the commit goes to the action's handler when it is a
     * CommitExceptionHandler and is rethrown otherwise; after a handled failure the result is
     * null.
     */
    class TxWrapper<T> implements Callable<T> {
        final Callable<T> action;
        
        TxWrapper(Callable<T> action) {
            this.action = action;
        }
        
        public T call() throws Exception {
            T result = null;
            Exception commitException = null;
            
            if (log.isTraceEnabled()) {
                log.trace("Calling TX wrapper: " + this);
            }
            
            WorkflowRuntimeStore.TransactionManager txman = WorkflowRuntime.this.store.getTransactionManager();
            txman.begin();
            try {
                result = action.call();
                if (log.isTraceEnabled()) {
                    log.trace("Committing TX: " + this);
                }

                long start = System.currentTimeMillis();
                txman.commit();
                if (log.isTraceEnabled()) {
                    log.trace("Committed TX: " + this + " in " + (System.currentTimeMillis() - start) + " ms");
                }
            }
            catch (Exception e) {
                // Catches exceptions thrown by the action as well as by commit, so both paths
                // reach the same handling.
                commitException = e;
            }
            finally {
                // end runs whether the commit succeeded or not.
                txman.end();
            }
            
            if (log.isTraceEnabled()) {
                log.trace("TX committed normally: " + this);
            }

            if (commitException != null) {
                if (action instanceof CommitExceptionHandler) {
                    ((CommitExceptionHandler) action).exception(commitException);
                }
                else {
                    throw commitException;
                }
            }

            if (log.isTraceEnabled()) {
                log.trace("Exiting normally: " + this);
            }
            
            return result;
        }
    }
    
    /**
     * Fixed-size pool with equal core and maximum counts and an unbounded queue, so extra work
     * waits instead of being rejected; idle core threads may time out, and threads are named
     * daemons.
     */
    class Executor extends ThreadPoolExecutor {

        Executor(int threadCount) {
            super(
                    threadCount, 
                    threadCount,
                    60L * 1000L, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(),
                    new NamedThreadFactory("WorkflowRuntime", NamedThreadFactory.ThreadMode.DAEMON));

            allowCoreThreadTimeOut(true);
        }
    }
    
    interface CommitExceptionHandler {
        void exception(Throwable t);
    }
    
    /**
     * Work to be done on a workflow that WorkflowTaskAction has loaded and will save afterwards.
     */
    interface WorkflowTask {
        void run(WorkflowImpl workflow);
    }
}
