/*
 * Holds one persisted row recording which property version is in place for a component in an
 * environment, tied to the deployment request that set it. Identifiers are stored as UUID strings,
 * with transient UUID copies. The getters parse those copies lazily through UUIDUtil whenever the
 * string constructor or a database load left them empty. ghostedDate is 0 while the row is live
 * and can be set once to retire it; equals and hashCode use only the id.
 */
package com.torrotix.air.inventory.domain;

import com.torrotix.persistence.IDGenerator;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.validator.constraints.Length;

/**
 * One live row per environment and component. ghosted_date is in the constraint, so a ghosted row
 * no longer holds its pair.
 */
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE, region="deployServerCache")
@Entity
@Table(name="inv_env_prop_inventory",
    uniqueConstraints=@UniqueConstraint(columnNames={"environment_id", "component_id", "ghosted_date"}))
public class EnvironmentPropertyInventoryEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @org.hibernate.annotations.Type(type="uuid-char")
    @Column(name="id")
    private UUID id = IDGenerator.createID();
    
    @NotNull
    @Column(name="environment_id")
    @Length(min=1, max=36)
    private String environmentId;
    @Transient
    private transient UUID environmentUuid;
    
    @NotNull
    @Column(name="component_id")
    @Length(min=1, max=36)
    private String componentId;
    @Transient
    private transient UUID componentUuid;
    
    @NotNull
    @Column(name="prop_version")
    private int propVersion;
    
    @NotNull
    @Column(name="date_created")
    private long dateCreated = System.currentTimeMillis();
    
    @NotNull
    @Column(name="deployment_request_id")
    @Length(min=1, max=36)
    private String requestId;
    @Transient
    private transient UUID requestUuid;
    
    @NotNull
    @Column(name="ghosted_date")
    private long ghostedDate = 0;

    
    protected EnvironmentPropertyInventoryEntry() {
        // intentionally empty. Hibernate uses this constructor when creating row objects
        // from the database.
    }

    
    // A null propVersion throws NullPointerException when it is unboxed into the int field.
    public EnvironmentPropertyInventoryEntry(String environmentId, String componentId, Integer propVersion, String requestId) {
        this.environmentId = environmentId;
        this.componentId = componentId;
        this.propVersion = propVersion;
        this.requestId = requestId;
    }
    
    
    // Caches the given UUIDs directly, so the getters skip parsing; a null argument yields a null
    // string column.
    public EnvironmentPropertyInventoryEntry(UUID environmentId, UUID componentId, int propVersion, UUID requestId) {
        this.environmentUuid = environmentId;
        this.componentUuid = componentId;
        this.requestUuid = requestId;
        
        this.environmentId = UUIDUtil.toString(environmentId);
        this.componentId = UUIDUtil.toString(componentId);
        this.requestId = UUIDUtil.toString(requestId);
        this.propVersion = propVersion;
    }
    
    
    public UUID getId() {
        return id;
    }
    public String getEnvironmentId() {
        return environmentId;
    }
    public UUID getEnvironmentUuid() {
        if (environmentUuid == null) {
            // UUID.fromString throws IllegalArgumentException if the stored string is not a
            // well-formed UUID.
            environmentUuid = UUIDUtil.fromString(environmentId);
        }
        return environmentUuid;
    }
    public String getComponentId() {
        return componentId;
    }
    public UUID getComponentUuid() {
        if (componentUuid == null) {
            componentUuid = UUIDUtil.fromString(componentId);
        }
        return componentUuid;
    }
    public Integer getPropVersion() {
        return propVersion;
    }
    public Long getDateCreated() {
        return dateCreated;
    }
    public String getRequestId() {
        return requestId;
    }
    public UUID getRequestUuid() {
        if (requestUuid == null) {
            requestUuid = UUIDUtil.fromString(requestId);
        }
        return requestUuid;
    }
    
    public boolean isDeleted() {
        // Live rows keep ghostedDate at 0, the value they share in the unique constraint.
        return ghostedDate != 0;
    }
    public void setGhostedDate(long ghostedDate) {
        // Once a non-zero date is set, any further call throws, so a ghosted row cannot be revived
        // or re-dated.
        if (this.ghostedDate != 0) {
            throw new UnsupportedOperationException("Cannot change the ghosted date once set.");
        }
        this.ghostedDate = ghostedDate;
    }
    
    
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof EnvironmentPropertyInventoryEntry) {
            EnvironmentPropertyInventoryEntry other = (EnvironmentPropertyInventoryEntry) obj;
            // Identity is the id alone; two loads of the same row compare equal.
            result = other.getId().equals(getId());
        }

        return result;
    }
    
    @Override
    public int hashCode() {
        int hash = 1;
        // Folds in the class hash so that equal ids on different entry types still hash apart.
        hash = hash * 31 + getClass().hashCode();
        hash = hash * 31 + getId().hashCode();
        return hash;
    }
    
    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + getId();
    }
}
