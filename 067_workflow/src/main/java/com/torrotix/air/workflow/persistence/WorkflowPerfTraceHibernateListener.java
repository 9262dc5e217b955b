/*
 * Hooks Hibernate's insert and update events for every entity. For workflow records only, it tells
 * the current perf tracer that a save is starting (pre events) or has finished (post events),
 * keyed by the record's id. Inserts and updates go through the same two tracer calls.
 */
package com.torrotix.air.workflow.persistence;

import com.torrotix.air.workflow.WorkflowPerfTracerLookup;
import com.torrotix.air.workflow.WorkflowRecord;

import org.hibernate.event.PostInsertEvent;
import org.hibernate.event.PostInsertEventListener;
import org.hibernate.event.PostUpdateEvent;
import org.hibernate.event.PostUpdateEventListener;
import org.hibernate.event.PreInsertEvent;
import org.hibernate.event.PreInsertEventListener;
import org.hibernate.event.PreUpdateEvent;
import org.hibernate.event.PreUpdateEventListener;

/**
 * Reports saves of workflow records to the tracer from WorkflowPerfTracerLookup
 *
 */
class WorkflowPerfTraceHibernateListener implements
    PreInsertEventListener, PreUpdateEventListener,
    PostInsertEventListener, PostUpdateEventListener 
{

    private static final long serialVersionUID = 1L;
    
    @Override
    public boolean onPreInsert(PreInsertEvent event) {
        doPre(event.getEntity());
        // Returning false lets Hibernate go on with the insert; true would veto it.
        return false;
    }

    @Override
    public boolean onPreUpdate(PreUpdateEvent event) {
        doPre(event.getEntity());
        return false;
    }

    @Override
    public void onPostUpdate(PostUpdateEvent event) {
        doPost(event.getEntity());
    }

    @Override
    public void onPostInsert(PostInsertEvent event) {
        doPost(event.getEntity());
    }

    private void doPre(Object entity) {
        if (entity instanceof WorkflowRecord) {
            WorkflowRecord record = (WorkflowRecord) entity;
            // The tracer is looked up on each event, so whichever tracer is current at that moment
            // receives the call.
            WorkflowPerfTracerLookup.get().willSaveWorkflow(record.getId());
        }
    }

    private void doPost(Object entity) {
        if (entity instanceof WorkflowRecord) {
            WorkflowRecord record = (WorkflowRecord) entity;
            WorkflowPerfTracerLookup.get().didSaveWorkflow(record.getId());
        }
    }
}
