/*
 * Holds one persisted row recording which version of the property sheet at a given path is in
 * place on a resource, and the deployment request behind it. Resource and request ids are stored
 * as UUID strings, with transient UUID copies parsed on first use. Two constructors also take an
 * id and a creation time, replacing the values the field initializers assign; the others keep the
 * generated ones. Rows are retired by setting ghostedDate once, and equality is by id.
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
 * Second-level caching is off here, unlike the other inventory entries. One live row per resource
 * and property sheet path; ghosted_date is in the constraint, so a ghosted row no longer holds it.
 */
@Cache(usage=CacheConcurrencyStrategy.NONE)
@Entity
@Table(name="inv_resource_config_inventory",
    uniqueConstraints=@UniqueConstraint(columnNames={"resource_id", "prop_sheet_path", "ghosted_date"}))
public class ResourceConfigInventoryEntry implements Serializable {
    private static final long serialVersionUID = 1L;
    
    @Id
    @org.hibernate.annotations.Type(type="uuid-char")
    @Column(name="id")
    private UUID id = IDGenerator.createID();
    
    @NotNull
    @Column(name="resource_id")
    @Length(min=1, max=36)
    private String resourceId;
    @Transient
    private transient UUID resourceUuid;
    
    @NotNull
    @Column(name="prop_sheet_path")
    @Length(min=1, max=255)
    private String propSheetPath;
    
    @NotNull
    @Column(name="prop_sheet_version")
    private int propSheetVersion;
    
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
    
    
    protected ResourceConfigInventoryEntry() {
        // intentionally empty. Hibernate uses this constructor when creating row objects
        // from the database.
    }

    
    // A null propSheetVersion throws NullPointerException when unboxed into the int field.
    public ResourceConfigInventoryEntry(String resourceId, String propSheetPath, Integer propSheetVersion, String requestId) {
        this.resourceId = resourceId;
        this.propSheetPath = propSheetPath;
        this.propSheetVersion = propSheetVersion;
        this.requestId = requestId;
    }
    
    
    // Stores the UUIDs as their cache and their string forms as columns; null ids give null
    // columns.
    public ResourceConfigInventoryEntry(UUID resourceId, String propSheetPath, int propSheetVersion, UUID requestId) {
        this.resourceUuid = resourceId;
        this.requestUuid = requestId;
        
        this.resourceId = UUIDUtil.toString(resourceId);
        this.requestId = UUIDUtil.toString(requestId);
        this.propSheetPath = propSheetPath;
        this.propSheetVersion = propSheetVersion;
    }
    
    
    // Replaces the generated id and the construction-time timestamp with the given values.
    // ghostedDate stays 0, so the entry starts live; the UUID cache stays empty until a getter
    // parses it.
    public ResourceConfigInventoryEntry(String resourceId, String propSheetPath, Integer propSheetVersion,
            String requestId, UUID uuid, long dateCreated) {
        this.resourceId = resourceId;
        this.propSheetPath = propSheetPath;
        this.propSheetVersion = propSheetVersion;
        this.requestId = requestId;
        this.id = uuid;
        this.dateCreated = dateCreated;
    }

    
    // The UUID form of the constructor above: it caches the given UUIDs and stores their strings,
    // and also keeps the supplied id and creation time.
    public ResourceConfigInventoryEntry(UUID resourceId, String propSheetPath, Integer propSheetVersion,
            UUID requestId, UUID id, long dateCreated) {
        this.id = id;
        this.resourceUuid = resourceId;
        this.requestUuid = requestId;
        this.resourceId = UUIDUtil.toString(resourceId);
        this.propSheetPath = propSheetPath;
        this.propSheetVersion = propSheetVersion;
        this.requestId = UUIDUtil.toString(requestId);
        this.dateCreated = dateCreated;
    }

    
    public UUID getId() {
        return id;
    }
    public String getResourceId() {
        return resourceId;
    }
    public UUID getResourceUuid() {
        if (resourceUuid == null) {
            // Parsed once and then cached. A malformed resourceId makes UUID.fromString throw
            // IllegalArgumentException.
            resourceUuid = UUIDUtil.fromString(resourceId);
        }
        return resourceUuid;
    }
    public String getPropSheetPath() {
        return propSheetPath;
    }
    public Integer getPropSheetVersion() {
        return propSheetVersion;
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
        // True once setGhostedDate has stored any non-zero time.
        return ghostedDate != 0;
    }
    public void setGhostedDate(long ghostedDate) {
        // The date can be set only once; a second non-zero value, for example 2000 after 1000,
        // throws.
        if (this.ghostedDate != 0) {
            throw new UnsupportedOperationException("Cannot change the ghosted date once set.");
        }
        this.ghostedDate = ghostedDate;
    }


    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof ResourceConfigInventoryEntry) {
            ResourceConfigInventoryEntry other = (ResourceConfigInventoryEntry) obj;
            // Rows compare equal when their ids match, whatever their other fields hold.
            result = other.getId().equals(getId());
        }

        return result;
    }
    
    @Override
    public int hashCode() {
        int hash = 1;
        // Combines the class hash with the id hash; neither changes after construction or load.
        hash = hash * 31 + getClass().hashCode();
        hash = hash * 31 + getId().hashCode();
        return hash;
    }
    
    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + getId();
    }
}
