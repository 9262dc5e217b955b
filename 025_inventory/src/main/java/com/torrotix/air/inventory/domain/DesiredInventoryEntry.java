/*
 * Holds one persisted desired-inventory row for an environment, an optional role, a component, a
 * version and a status, plus the deployment request behind it. Each identifier is kept twice: as a
 * UUID string column that Hibernate reads and writes, and as a UUID copy that is never stored. The
 * UUID constructor fills both forms. Entries built from strings, or loaded from the database,
 * rebuild each UUID on its first getter call through UUIDUtil. A row is live while ghostedDate is
 * 0 and is retired by setting that date once; equality and hashing use only the id.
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
 * One live row per environment, role, component, version and status; ghosted_date is in the
 * constraint, so a ghosted row no longer holds that key. A null role is stored as NULL_VALUE, so
 * role_id always holds a value the unique constraint can compare.
 */
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE, region="deployServerCache")
@Entity
@Table(name="inv_desired_inventory",
    uniqueConstraints=@UniqueConstraint(columnNames={"environment_id", "role_id", "component_id",
        "version_id", "status", "ghosted_date"}))
public class DesiredInventoryEntry implements Serializable {
    private static final long serialVersionUID = 1L;
    
    // setRoleId writes this sentinel in place of null, and getRoleId turns it back into null, so
    // callers never see it.
    public static final String NULL_VALUE = "TORROTIX_NULL";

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
    
    @Column(name="role_id")
    @Length(min=1, max=36)
    private String roleId;
    @Transient
    private transient UUID roleUuid;
    
    @NotNull
    @Column(name="component_id")
    @Length(min=1, max=36)
    private String componentId;
    @Transient
    private transient UUID componentUuid;
    
    @NotNull
    @Column(name="version_id")
    @Length(min=1, max=36)
    private String versionId;
    @Transient
    private transient UUID versionUuid;
    
    @NotNull
    @Column(name="status")
    @Length(min=1, max=255)
    private String status;
    
    @NotNull
    @Column(name="date_created")
    private long dateCreated = System.currentTimeMillis();
    
    @Column(name="deployment_request_id")
    @Length(min=1, max=36)
    private String requestId;
    @Transient
    private transient UUID requestUuid;
    
    @NotNull
    @Column(name="ghosted_date")
    private long ghostedDate = 0;

    
    protected DesiredInventoryEntry() {
        // intentionally empty. Hibernate uses this constructor when creating row objects
        // from the database.
    }

    
    public DesiredInventoryEntry(String environmentId, String roleId, String componentId, String versionId, 
            String status, String requestId) {
        this.environmentId = environmentId;
        // Goes through setRoleId so that a null role is stored as NULL_VALUE rather than as a null
        // column.
        setRoleId(roleId);
        this.componentId = componentId;
        this.versionId = versionId;
        this.status = status;
        this.requestId = requestId;
    }
    
    
    // Keeps the given UUIDs as the cached values, so the getters return them without parsing. A
    // null UUID gives a null string column, except for the role, which setRoleId(UUID) turns into
    // NULL_VALUE.
    public DesiredInventoryEntry(UUID environmentId, UUID roleId, UUID componentId, UUID versionId, 
            String status, UUID requestId) {
        this.environmentUuid = environmentId;
        this.roleUuid = roleId;
        this.componentUuid = componentId;
        this.versionUuid = versionId;
        this.requestUuid = requestId;
        
        this.environmentId = UUIDUtil.toString(environmentId);
        setRoleId(roleId);
        this.componentId = UUIDUtil.toString(componentUuid);
        this.versionId = UUIDUtil.toString(versionUuid);
        this.requestId = UUIDUtil.toString(requestUuid);
        this.status = status;
    }
    
    
    public UUID getId() {
        return id;
    }
    
    public String getEnvironmentId() {
        return environmentId;
    }
    
    public UUID getEnvironmentUuid() {
        if (environmentUuid == null) {
            // A malformed stored id makes UUID.fromString throw IllegalArgumentException here, on
            // first access rather than at load.
            environmentUuid = UUIDUtil.fromString(environmentId);
        }
        return environmentUuid;
    }
    
    public String getRoleId() {
        if (roleId == null) {
            return null;
        } 
        // Both an unset role and the sentinel come back as null.
        if (roleId.equals(NULL_VALUE)) {
            return null;
        }
        return roleId;
    }
    
    public UUID getRoleUuid() {
        if (roleUuid == null) {
            // Parses the result of getRoleId, so NULL_VALUE is never handed to UUID.fromString,
            // which would reject it. With no role the cache stays null, and this runs again on
            // every call.
            roleUuid = UUIDUtil.fromString(getRoleId());
        }
        return roleUuid;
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
    
    public String getVersionId() {
        return versionId;
    }
    
    public UUID getVersionUuid() {
        if (versionUuid == null) {
            versionUuid = UUIDUtil.fromString(versionId);
        }
        return versionUuid;
    }
    
    public Long getDateCreated() {
        return dateCreated;
    }
    
    public String getStatus() {
        return status;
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
        return ghostedDate != 0;
    }
    
    public Long getGhostedDate() {
        return ghostedDate;
    }
    
    public void setGhostedDate(long ghostedDate) {
        // Ghosting is one-way. After setGhostedDate(1000), a later setGhostedDate(2000) throws;
        // setGhostedDate(0) on a live row leaves it live.
        if (this.ghostedDate != 0) {
            throw new UnsupportedOperationException("Cannot change the ghosted date once set.");
        }
        this.ghostedDate = ghostedDate;
    }
    
    public void setRoleId(UUID roleUUId) {
        // A null UUID becomes a null string and then NULL_VALUE.
        setRoleId(UUIDUtil.toString(roleUUId));
    }
    
    public void setRoleId(String roleId) {
        if (roleId == null) {
            this.roleId = NULL_VALUE;
        } else {
            this.roleId = roleId;
        }
    }
    
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof DesiredInventoryEntry) {
            DesiredInventoryEntry other = (DesiredInventoryEntry) obj;
            // Compares ids only, so two objects for the same row are equal even when their other
            // fields differ.
            result = other.getId().equals(getId());
        }

        return result;
    }
    
    @Override
    public int hashCode() {
        int hash = 1;
        // Mixing in the class makes entries of different types that share an id hash differently.
        // The id has no setter, so the hash stays put while the entry sits in a hash set.
        hash = hash * 31 + getClass().hashCode();
        hash = hash * 31 + getId().hashCode();
        return hash;
    }
    
    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + getId();
    }
}
