/*
 * Persists one WorkflowTrace as an encrypted JSON string in the wf_workflow_trace table, keyed by
 * the trace's UUID. A format column tells TraceJSONReader how to decode the string. Writing goes
 * through TraceJSONWriter and then CryptStringUtil.encrypt, and reading hands data and format back
 * to TraceJSONReader.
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
@Table(name = "wf_workflow_trace")
@Cache(usage = CacheConcurrencyStrategy.NONE)
public class WorkflowTraceRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "id")
    @Type(type="uuid-char")
    private UUID id;

    @Column(name = "workflow_trace_data")
    @Lob
    String data;

    // NULL is version 0: Not encrypted
    // 1 is encrypted version, properties are masked when read.
    // 2 is encrypted version, properties are read back unmasked.
    @Column(name = "format")
    Integer format = 2;

    /**
     * Id of the record in which WorkflowTraceUpgradeWorker keeps its progress, stored in data
     * instead of a trace.
     */
    static final UUID WORKFLOW_TRACE_STATUS_ID = UUID.fromString("00000000-0000-0000-0000-000000000000");

    WorkflowTraceRecord() {
        // empty
    }

    WorkflowTraceRecord(UUID id) {
        this.id = id;
    }

    public WorkflowTraceRecord(WorkflowTrace o) throws GeneralSecurityException {
        id = o.getId();
        setWorkflowTrace(o);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + getId();
    }

    public UUID getId() {
        return id;
    }

    public void setWorkflowTrace(WorkflowTrace o) throws GeneralSecurityException {
        // Always stores encrypted data. A null or 0 (unencrypted) format is set to 2 here.
        data = CryptStringUtil.encrypt(new TraceJSONWriter().getWorkflowTraceJSON(o).toString());
        // A record already at format 1 keeps that format, so after rewriting, its properties are
        // still masked when read back.
        if (format == null || format == 0) {
            format = 2;
        }
    }

    public WorkflowTrace getWorkflowTrace() {
        WorkflowTrace result = null;
        try {
            TraceJSONReader reader = new TraceJSONReader();
            result = reader.getWorkflowTraceFromJSON(data, format);
        }
        catch (Exception e) {
            // Any failure, including an unknown format, a decryption error or a JSON error, is
            // rethrown with the record id attached.
            throw new RuntimeException("Invalid workflow data: id " + id, e);
        }
        return result;
    }
}
