/*
 * Registers the workflow's annotated entity classes with a Hibernate configuration and supplies
 * the listener that reports workflow record saves to the perf tracer.
 */
package com.torrotix.air.workflow.persistence;

import com.torrotix.air.workflow.DispatchedTask;
import com.torrotix.air.workflow.WorkflowRecord;
import com.torrotix.air.workflow.trace.WorkflowMetadata;
import com.torrotix.air.workflow.trace.WorkflowTraceRecord;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.hibernate.cfg.Configuration;

public class WorkflowHibernatePersistenceConfig {

    /**
     * One listener instance, held in an immutable singleton set, fills both the pre and the post
     * listener slots, since it implements both kinds of event interface.
     */
    private Set<Object> listener = Collections.singleton(new WorkflowPerfTraceHibernateListener());

    public void configurePersistentClasses(Configuration hibernateConfig) {
        hibernateConfig.addAnnotatedClass(WorkflowRecord.class);
        hibernateConfig.addAnnotatedClass(WorkflowTraceRecord.class);
        hibernateConfig.addAnnotatedClass(DispatchedTask.class);
        hibernateConfig.addAnnotatedClass(WorkflowMetadata.class);
    }
    
    public Collection<Object> getPreListeners() {
        return listener;
    }

    public Collection<Object> getPostCommitListeners() {
        return listener;
    }
}
