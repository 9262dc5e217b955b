/*
 * A JPA entity in table wf_workflow_metadata that holds one summary row per workflow. The row is
 * keyed by the workflow trace id. It copies the root execution context's result, status, start and
 * end times and their difference, plus the paused flag. A new instance has only its id set and
 * paused false. The other columns stay null until updateData is called. The setters are private,
 * so updateData is the only public way to change the stored values.
 */
package com.torrotix.air.workflow.trace;

import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.air.workflow.WorkflowImpl;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

@Entity
@Table(name="wf_workflow_metadata")
@Cache(usage=CacheConcurrencyStrategy.NONE)
public class WorkflowMetadata implements Serializable {
    
    private static final long serialVersionUID = 1L;

    /**
     * Stored as character text through the uuid-char type. This is the same id that
     * WorkflowTraceRecord uses as its key.
     */
    @Id
    @Column(name="workflow_trace_id")
    @Type(type="uuid-char")
    private UUID workflowTraceId;
    
    @Column(name="result")
    @Enumerated(EnumType.STRING)
    private ExecutionResult result;
    
    @Column(name="status")
    @Enumerated(EnumType.STRING)
    private ExecutionStatus status;
    
    // Timestamps
    @Column(name="start_time")
    @Type(type="long")
    private Long startTime;

    @Column(name="end_time")
    @Type(type="long")
    private Long endTime;

    /**
     * Holds end minus start in the same units as the timestamps. It stays null until both times
     * are known.
     */
    @Column(name="duration_time")
    @Type(type="long")
    private Long duration;
    

    // Other
    @NotNull
    @Column(name="paused")
    @Type(type="yes_no")
    private boolean paused;

    // ------------------------------------------------------------------------
    // === START CONSTRUCTOR STUFF ============================================
    // ------------------------------------------------------------------------
    /**
     * This constructor exists for Hibernate usage.
     */
    @SuppressWarnings("unused")
    WorkflowMetadata() {
        super();
    }
    
    /**
     * Only the trace id is copied here. Status, result and times come from a later call to
     * updateData.
     */
    public WorkflowMetadata(WorkflowImpl workflow) {
        this.workflowTraceId = workflow.getTraceId();
        this.paused = false;
    }
    
    // ------------------------------------------------------------------------
    // === END CONSTRUCTOR STUFF ==============================================
    // ------------------------------------------------------------------------
    
    public UUID getWorkflowTraceId() {
        return workflowTraceId;
    }

    public ExecutionResult getResult() {
        return result;
    }

    private void setResult(ExecutionResult result) {
        this.result = result;
    }

    public ExecutionStatus getStatus() {
        return status;
    }

    private void setStatus(ExecutionStatus status) {
        this.status = status;
    }
    
    public Long getStartTime() {
        return startTime;
    }

    private void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    private void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public Long getDuration() {
        return duration;
    }

    private void setDuration(long duration) {
        this.duration = duration;
    }
    
    public boolean isPaused() {
        return paused;
    }

    private void setPaused(boolean paused) {
        this.paused = paused;
    }
    
    /**
     * Update the cached data based on the state of the given workflow.
     * @param workflow  the workflow to use for updating
     */
    public void updateData(WorkflowImpl workflow) {
        // Everything is read from the root execution context, so the row reflects the workflow as
        // a whole and not any single child activity.
        ExecutionContext root = workflow.getRootExecutionContext();
        
        setResult(root.getExecutionResult());
        setStatus(root.getExecutionStatus());
        // A null start or end leaves the value already stored in place, rather than clearing it.
        if (root.getStartedOn() != null) {
            setStartTime(root.getStartedOn());
        }
        
        if (root.getEndedOn() != null) {
            setEndTime(root.getEndedOn());
        }
        
        // Reads back the fields that were just set. For example, a start of 1000 and an end of
        // 4500 store a duration of 3500.
        if (root.getStartedOn() != null && root.getEndedOn() != null) {
            setDuration(endTime - startTime);
        }
        
        // Paused is set on every update, unlike the times, so it can go back to false.
        setPaused(workflow.isPaused());
    }
}
