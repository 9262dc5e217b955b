/*
 * Drives the workflow runtime through one scenario over two stores, one in memory and one on
 * Hibernate with H2. A sequence runs two steps in parallel and then waits for a continuation, a
 * waiting workflow is canceled, and a sequence's first step throws. Activities record what they
 * ran in the static ran list, and Wait publishes its continuation in the static waiting field, so
 * the test thread can follow progress made by the runtime. Results are read back from the store,
 * and traces are polled with a time limit until they are closed.
 */
package com.torrotix.air.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.air.workflow.persistence.InMemoryActivityGraphPersistenceService;
import com.torrotix.air.workflow.persistence.InMemoryRuntimeStore;
import com.torrotix.air.workflow.persistence.WorkflowHibernatePersistenceConfig;
import com.torrotix.air.workflow.persistence.WorkflowRuntimeStore;
import com.torrotix.air.workflow.persistence.WorkflowRuntimeStoreHibernate;
import com.torrotix.air.workflow.trace.WorkflowTrace;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.hibernate.cfg.Configuration;
import org.junit.jupiter.api.Test;

class WorkflowRuntimeTest {

    /**
     * Thread-safe list because activities may add to it from runtime threads while the test reads
     * it; it is static and shared by both tests, so runWorkflows clears it first.
     */
    static final List<String> ran = new CopyOnWriteArrayList<String>();
    /**
     * Volatile so the test thread sees the continuation that Wait.execute stores; each Wait
     * overwrites it, so it holds the latest one.
     */
    static volatile Continuation waiting;

    public static class Step extends Activity {
        private static final long serialVersionUID = 1L;

        Step(String name) {
            super(name);
        }

        /**
         * Records its name and closes at once, except an activity named boom, which throws after
         * recording so that a fault can be tested.
         */
        public ExecutionStatus execute(ExecutionContext ctx) {
            ran.add(getName());
            if (getName().equals("boom")) {
                throw new IllegalStateException("boom");
            }
            return ExecutionStatus.CLOSED;
        }
    }

    /** Waits for a continuation that carries its argument to resume(). */
    public static class Wait extends Activity {
        private static final long serialVersionUID = 1L;

        Wait(String name) {
            super(name);
        }

        /**
         * continueAt names the method to call later; returning EXECUTING keeps the activity, and
         * with it the workflow, open until resume closes it.
         */
        public ExecutionStatus execute(ExecutionContext ctx) throws Exception {
            waiting = ctx.continueAt("resume");
            return ExecutionStatus.EXECUTING;
        }

        ExecutionStatus resume(ExecutionContext ctx, Object arg) {
            ran.add(getName() + ":" + arg);
            return ExecutionStatus.CLOSED;
        }
    }

    @Test
    void runsWorkflowsInMemory() throws Exception {
        runWorkflows(new InMemoryRuntimeStore());
    }

    @Test
    void runsWorkflowsOnHibernate() throws Exception {
        Configuration config = new Configuration();
        new WorkflowHibernatePersistenceConfig().configurePersistentClasses(config);
        config.setProperty("hibernate.connection.url", "jdbc:h2:mem:workflow;DB_CLOSE_DELAY=-1");
        config.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect");
        config.setProperty("hibernate.hbm2ddl.auto", "create");
        // Enables Hibernate's second-level cache with the Ehcache singleton region factory, so the
        // store is exercised with caching on.
        config.setProperty("hibernate.cache.use_second_level_cache", "true");
        config.setProperty("hibernate.cache.region.factory_class", "net.sf.ehcache.hibernate.SingletonEhCacheRegionFactory");
        runWorkflows(new WorkflowRuntimeStoreHibernate(new TxManager(config.buildSessionFactory())));
    }

    private void runWorkflows(WorkflowRuntimeStore store) throws Exception {
        ran.clear();
        WorkflowRuntime rt = new WorkflowRuntime(store, new InMemoryActivityGraphPersistenceService(), 2);
        SequenceActivity root = new SequenceActivity("root");
        ParallelActivity par = new ParallelActivity("par");
        par.addChild(new Step("a"));
        par.addChild(new Step("b"));
        root.addChild(par);
        root.addChild(new Wait("wait"));
        // Runtime calls return futures; get waits for each one before the next step, and here
        // yields the trace id that addresses the workflow.
        UUID id = rt.createWorkflow(new ActivityGraph(root), new Properties()).get().getWorkflowTraceId();
        rt.startWorkflow(id).get();
        // a and b run in parallel, so only the set and count are checked, not their order.
        assertTrue(ran.containsAll(List.of("a", "b")) && ran.size() == 2, ran.toString());
        // Wait has not been continued yet, so the workflow is still executing.
        assertEquals(ExecutionStatus.EXECUTING, workflow(store, id).getExecutionStatus());

        // a continuation that comes while paused waits for the resume
        rt.pauseWorkflow(id).get();
        assertTrue(workflow(store, id).isPaused());
        rt.continueWorkflow(waiting, "go").get();
        // Pausing an already paused workflow must not fail, and ran still holding two entries
        // shows the held continuation has not run.
        rt.pauseWorkflow(id).get();
        assertEquals(2, ran.size());
        // Resume runs the held continuation with go, which closes Wait and then the sequence,
        // giving SUCCEEDED and ran[2] = wait:go.
        rt.resumeWorkflow(id).get();
        assertEquals(ExecutionResult.SUCCEEDED, awaitTrace(store, id).getResult());
        assertEquals("wait:go", ran.get(2));

        SequenceActivity root2 = new SequenceActivity("root2");
        root2.addChild(new Wait("wait2"));
        UUID id2 = rt.createWorkflow(new ActivityGraph(root2), null).get().getWorkflowTraceId();
        rt.startWorkflow(id2).get();
        // Canceled while wait2 is waiting; the continuation left in waiting is never used, so
        // wait2 records nothing.
        rt.cancelWorkflow(id2).get();
        assertEquals(ExecutionResult.CANCELED, awaitTrace(store, id2).getResult());
        assertFalse(ran.contains("wait2:go"));

        // a failing activity faults the sequence, which runs nothing after it
        SequenceActivity root3 = new SequenceActivity("root3");
        root3.addChild(new Step("boom"));
        root3.addChild(new Step("never"));
        UUID id3 = rt.createWorkflow(new ActivityGraph(root3), null).get().getWorkflowTraceId();
        rt.startWorkflow(id3).get();
        assertEquals(ExecutionResult.FAULTED, awaitTrace(store, id3).getResult());
        // boom is recorded before it throws, so ran gains boom but not never.
        assertFalse(ran.contains("never"));
        rt.stopAndWaitForShutdown();
    }

    /**
     * Loads the workflow inside the store's own transaction, so both the in-memory and the
     * Hibernate store are read the same way; end in finally closes it even when the load throws.
     */
    private static WorkflowImpl workflow(WorkflowRuntimeStore store, UUID id) throws Exception {
        WorkflowRuntimeStore.TransactionManager tx = store.getTransactionManager();
        tx.begin();
        try {
            return store.loadWorkflowRecord(id).getWorkflow();
        }
        finally {
            tx.end();
        }
    }

    /**
     * Polls the stored trace up to 200 times, 25 ms apart, about 5 s in all, until it exists and
     * is CLOSED; a trace not yet written reads as null and is retried.
     */
    private static WorkflowTrace awaitTrace(WorkflowRuntimeStore store, UUID id) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            WorkflowTrace trace = store.loadWorkflowTrace(id);
            if (trace != null && trace.getStatus() == ExecutionStatus.CLOSED) {
                return trace;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("workflow " + id + " did not complete");
    }
}
