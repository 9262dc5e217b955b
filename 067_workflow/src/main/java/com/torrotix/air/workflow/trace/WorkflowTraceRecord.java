/*
 * A JPA entity in table wf_workflow_trace that stores one WorkflowTrace as a text blob, keyed by
 * the trace id. Writing always serializes through TraceJSONWriter, passes the result to
 * CryptStringUtil.encrypt and marks the row as format 2. Reading passes the stored data and format
 * to TraceJSONReader, so rows with older format numbers are still read according to their own
 * format.
 */
package com.torrotix.air.workflow.trace;

import com.torrotix.commons.util.crypto.CryptStringUtil;

import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

@Entity
@Table(name="wf_workflow_trace")
@Cache(usage=CacheConcurrencyStrategy.NONE)
public class WorkflowTraceRecord implements Serializable {
    
    private static final long serialVersionUID = 1L;

    @Id
    @Column(name="id")
    @Type(type="uuid-char")
    private UUID id;
    
    /**
     * This is the JSON produced by TraceJSONWriter, in the form the format column describes. It is
     * stored as a large object column.
     */
    @Column(name="workflow_trace_data")
    @Lob
    String data;
    
    /**
     * New records use format 2. A loaded row keeps its stored format until its trace is set, which decides how
     * TraceJSONReader decrypts it and whether property values are replaced.
     */
    @Column(name="format")
    Integer format = 2;

    // ------------------------------------------------------------------------
    // === START CONSTRUCTOR STUFF ============================================
    // ------------------------------------------------------------------------
    /**
     * This constructor exists for Hibernate usage.
     */
    @SuppressWarnings("unused")
    WorkflowTraceRecord() {
        super();
    }
    
    /**
     * The id must be set from the trace before the data is written, so the record key matches the
     * trace id written inside the JSON.
     */
    public WorkflowTraceRecord(WorkflowTrace trace) throws GeneralSecurityException {
        this.id = trace.getId();
        
        setWorkflowTrace(trace);
    }
    
    // ------------------------------------------------------------------------
    // === END CONSTRUCTOR STUFF ==============================================
    // ------------------------------------------------------------------------
    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + getId();
    }
    
    public UUID getId() {
        return this.id;
    }
    
    public void setWorkflowTrace(WorkflowTrace trace) throws GeneralSecurityException {
        // Always writes encrypted JSON as format 2.
        data = CryptStringUtil.encrypt(new TraceJSONWriter().getWorkflowTraceJSON(trace).toString());
        format = 2;
    }
    
    /**
     * A new WorkflowTrace is rebuilt on each call, so changing the returned tree does not change
     * the stored data.
     */
    public WorkflowTrace getWorkflowTrace() {
        WorkflowTrace result = null;
        
        try {
            result = new TraceJSONReader().getWorkflowTraceFromJSON(data, format);
        }
        catch (Exception e) {
            // Every failure is wrapped in a RuntimeException whose message names the record id.
            // This includes an unknown format, a decrypt error and a JSON error.
            throw new RuntimeException("Invalid workflow data: id " + id, e);
        }
        
        return result;
    }
}
