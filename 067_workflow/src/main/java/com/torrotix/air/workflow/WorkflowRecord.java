/*
 * Maps one workflow to table wf_workflow: the WorkflowImpl is stored as Java-serialized bytes in a
 * LOB column, next to a one-to-one WorkflowMetadata that shares the same id column. getWorkflow
 * builds a new copy on every call, so changes made to it persist only after they are written back
 * through setWorkflow, as WorkflowRuntime does after each task. setWorkflow also refreshes the
 * metadata from the workflow.
 */
package com.torrotix.air.workflow;

import com.torrotix.air.workflow.trace.WorkflowMetadata;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.Type;

@Entity
@Table(name = "wf_workflow")
@Cache(usage = CacheConcurrencyStrategy.NONE)
public class WorkflowRecord implements Serializable {
    private static final long serialVersionUID = 1L;
    
    @Id
    @Column(name="id")
    @Type(type="uuid-char")
    private UUID id;
    
    /**
     * Joined on the record's own id column; the save/update cascade means storing the record also
     * saves the metadata.
     */
    @OneToOne
    @NotNull
    @JoinColumn(name="id")
    @Cascade(CascadeType.SAVE_UPDATE)
    private WorkflowMetadata metadata;
    
    @Column(name="workflow_data")
    @Lob
    private byte[] data;
    
    /**
     * No-argument constructor for the persistence provider to use when loading rows.
     */
    WorkflowRecord() {
    }
    
    WorkflowRecord(WorkflowImpl workflow) throws IOException {
        this.id = workflow.getId();
        // The metadata must exist before setWorkflow, because setWorkflow calls
        // metadata.updateData.
        this.metadata = new WorkflowMetadata(workflow);
        setWorkflow(workflow);
    }
    
    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + getId();
    }
    
    public UUID getId() {
        return this.id;
    }
    
    public void setWorkflow(WorkflowImpl workflow) throws IOException {
        ByteArrayOutputStream arrayOut = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(arrayOut);
        // Serializes the whole object graph reachable from the workflow; the transient store and
        // runtime are left out.
        out.writeObject(workflow);
        out.close();
        
        this.data = arrayOut.toByteArray();
        metadata.updateData(workflow);
    }
    
    public WorkflowMetadata getMetadata() {
        return this.metadata;
    }
    
    /**
     * Each call deserializes a separate instance; its transient fields are null until
     * reinitTransients is called.
     */
    public WorkflowImpl getWorkflow() throws IOException {
        try {
            ByteArrayInputStream arrayIn = new ByteArrayInputStream(this.data);
            ObjectInputStream in = new ObjectInputStream(arrayIn);
            return (WorkflowImpl) in.readObject();
        }
        catch (ClassNotFoundException e) {
            // A missing class is reported as an IOException, with the original exception kept as
            // its cause.
            throw (IOException) new IOException("Invalid workflow").initCause(e);
        }
    }
    
}
