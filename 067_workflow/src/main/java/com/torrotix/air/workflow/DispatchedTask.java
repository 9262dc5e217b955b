/*
 * Stores a request to call a named method on one execution context of a workflow, with a priority
 * and optional argument data. The argument is kept as Java-serialized bytes in a LOB column and
 * deserialized lazily on first read, then cached in a transient field. execute resolves the
 * context by its stored id within the given workflow and invokes the method by name with that
 * data, while dispatch only flags the task as handed off. Tasks order by priority alone, but
 * equality also needs the same id.
 */
package com.torrotix.air.workflow;

import com.torrotix.commons.util.Check;
import com.torrotix.commons.util.IO;
import com.torrotix.persistence.IDGenerator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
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
@Table(name = "wf_dispatched_task")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class DispatchedTask
        implements Comparable<DispatchedTask>, Serializable {
    private static final long serialVersionUID = 0L;
    /**
     * Priority levels for the constructor: compareTo orders ascending, so LOW_PRIORITY (-10) sorts
     * before NORMAL_PRIORITY (0), which sorts before HIGH_PRIORITY (10).
     */
    static final int HIGH_PRIORITY = 10;
    static final int NORMAL_PRIORITY = 0;
    static final int LOW_PRIORITY = -10;
    
    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;
    @Column(name = "workflow_id")
    @Type(type = "uuid-char")
    private UUID workflowId;
    @Column(name = "context_id")
    @Type(type = "uuid-char")
    private UUID contextId;
    @Column(name = "method_name")
    private String method;
    @Column(name = "priority")
    private int priority;
    @Column(name = "dispatched")
    @Type(type = "yes_no")
    private boolean dispatched;
    @Column(name = "method_data")
    @Lob
    private byte[] methodDataBytes;
    private transient Object methodData;

    /**
     * No-argument constructor for the persistence provider, which fills every field from the
     * mapped columns.
     */
    DispatchedTask() {
    }

    DispatchedTask(ExecutionContext context,
                   String method,
                   int priority) {
        Check.nonNull(context, "context");
        Check.nonBlank(method, "method");

        this.id = IDGenerator.createID();
        this.workflowId = context.getWorkflow().getId();
        this.contextId = context.getId();
        // Stored trimmed, so surrounding whitespace never reaches the by-name method lookup in
        // execute.
        this.method = method.trim();
        this.priority = priority;
    }

    public UUID getId() {
        return id;
    }

    public void dispatch() {
        dispatched = true;
    }

    public String getMethod() {
        return method;
    }

    public Object getMethodData() {
        // Deserializes only when nothing is cached and bytes exist, which is the case after the
        // task is loaded from a row, because the transient field starts out null.
        if (methodData == null && methodDataBytes != null) {
            ObjectInputStream input = null;
            try {
                input = new ObjectInputStream(new ByteArrayInputStream(methodDataBytes));
                methodData = input.readObject();
            }
            catch (Exception e) {
                // Any read failure, including an unknown class, is rethrown unchecked with the
                // original as its cause.
                throw new RuntimeException(e.getMessage(), e);
            }
            finally {
                IO.close(input);
            }
        }

        return methodData;
    }

    public void setMethodData(Object methodData) {
        if (methodData != null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream output = null;

            try {
                output = new ObjectOutputStream(bytes);
                output.writeObject(methodData);
                // Bytes and cached object are assigned together only after writeObject succeeds,
                // so a failed serialization leaves the earlier data in place.
                this.methodDataBytes = bytes.toByteArray();
                this.methodData = methodData;
            }
            catch (Exception e) {
                throw new RuntimeException(e.getMessage(), e);
            }
            finally {
                IO.close(output);
            }
        }
        else {
            // Null clears both forms, so getMethodData then returns null.
            this.methodDataBytes = null;
            this.methodData = null;
        }
    }

    public boolean isDispatched() {
        return dispatched;
    }

    public int compareTo(DispatchedTask rhs) {
        // Orders by priority alone, ascending: a priority-0 task against a priority-10 task gives
        // -1, and equal priorities give 0 whatever the ids.
        return priority < rhs.priority ? -1 : priority == rhs.priority ? 0 : 1;
    }
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final DispatchedTask other = (DispatchedTask) obj;
        // Ids match when both are null or when equals holds; the reference check skips equals when
        // both refer to the same instance.
        if (this.id != other.id && (this.id == null || !this.id.equals(other.id))) {
            return false;
        }
        if (this.priority != other.priority) {
            return false;
        }
        return true;
    }
    @Override
    public int hashCode() {
        int hash = 3;
        // Mixes the same two fields that equals compares, id and priority, starting from seed 3
        // with multiplier 61.
        hash = 61 * hash + this.id.hashCode();
        hash = 61 * hash + this.priority;
        return hash;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("id: ").append(this.getId());
        sb.append(", name: ").append(this.method);
        return sb.toString();
    }

    void execute(WorkflowImpl workflow) {
        // The context is looked up in the workflow passed in, using contextId; the stored
        // workflowId is not consulted here.
        ExecutionContext context = workflow.lookupContext(contextId);

        if (context == null) {
            throw new RuntimeException("Unable to dispatch task " + getId()
                                    + ". Did not find context " + contextId
                                    + " in workflow " + workflow.getId());
        }

        // getMethodData deserializes the stored argument at this point if it has not been read
        // yet.
        context.executeActivityMethodByName(method, getMethodData());
    }

    public int getPriority() {
        return priority;
    }

    public UUID getWorkflowId() {
        return workflowId;
    }

    UUID getContextId() {
        return contextId;
    }
}
