/*
 * Holds one persisted row recording which version of a component is on a resource, with a status
 * and the deployment request that produced it. Identifiers are stored as UUID strings. The UUID
 * fields beside them are skipped by Hibernate but are written by Java serialization, since they
 * lack the transient keyword; the getters fill them lazily from the strings. Of the four
 * constructors, two take an explicit id and creation time, and setDateCreated can change the time
 * later. A row is live while ghostedDate is 0 and can be ghosted once; equality is by id.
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
 * One live row per resource, component, version and status. ghosted_date is in the constraint, so
 * a ghosted row no longer holds the key of the row that replaces it.
 */
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE, region="deployServerCache")
@Entity
@Table(name="inv_resource_inventory",
    uniqueConstraints=@UniqueConstraint(columnNames={"resource_id", "component_id", "version_id",
        "status", "ghosted_date"}))
public class ResourceInventoryEntry implements Serializable {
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
    private UUID resourceUuid;
    
    @NotNull
    @Column(name="component_id")
    @Length(min=1, max=36)
    private String componentId;
    @Transient
    private UUID componentUuid;
    
    @NotNull
    @Column(name="version_id")
    @Length(min=1, max=36)
    private String versionId;
    @Transient
    private UUID versionUuid;
    
    @NotNull
    @Column(name="status")
    @Length(min=1, max=255)
    private String status;
    
    @NotNull
    @Column(name="date_created")
    private long dateCreated = System.currentTimeMillis();
    
    @NotNull
    @Column(name="deployment_request_id")
    @Length(min=1, max=36)
    private String requestId;
    @Transient
    private UUID requestUuid;
    
    @NotNull
    @Column(name="ghosted_date")
    private long ghostedDate = 0;

    
    protected ResourceInventoryEntry() {
        // intentionally empty. Hibernate uses this constructor when creating row objects
        // from the database.
    }

    
    // Takes ids as already formatted strings and leaves every UUID cache empty until a getter
    // parses it.
    public ResourceInventoryEntry(String resourceId, String componentId, String versionId, 
            String status, String requestId) {
        this.resourceId = resourceId;
        this.versionId = versionId;
        this.componentId = componentId;
        this.status = status;
        this.requestId = requestId;
    }
    
    
    // Caches the given UUIDs and stores their string forms; a null argument gives a null column.
    public ResourceInventoryEntry(UUID resourceId, UUID componentId, UUID versionId, 
            String status, UUID requestId) {
        this.resourceUuid = resourceId;
        this.versionUuid = versionId;
        this.componentUuid = componentId;
        this.requestUuid = requestId;
        
        this.resourceId = UUIDUtil.toString(resourceId);
        this.versionId = UUIDUtil.toString(versionId);
        this.componentId = UUIDUtil.toString(componentId);
        this.requestId = UUIDUtil.toString(requestId);
        this.status = status;
    }
    
    
    // Like the string constructor, but it replaces the generated id and creation time with the
    // given ones; the row starts live with ghostedDate 0.
    public ResourceInventoryEntry(String resourceId, String componentId, String versionId, 
            String status, String requestId, UUID uuid, long dateCreated) {
        this.resourceId = resourceId;
        this.versionId = versionId;
        this.componentId = componentId;
        this.status = status;
        this.requestId = requestId;
        this.id = uuid;
        this.dateCreated = dateCreated;
    }

    // The UUID form of the constructor above: it caches the UUIDs, stores their strings and keeps
    // the supplied id and creation time.
    public ResourceInventoryEntry(UUID resourceId, UUID componentId,
            UUID versionId, String inventoryStatus, UUID requestId,
            UUID uuid, long dateCreated) {
        this.id = uuid;
        this.resourceUuid = resourceId;
        this.versionUuid = versionId;
        this.componentUuid = componentId;
        this.requestUuid = requestId;
        
        this.resourceId = UUIDUtil.toString(resourceId);
        this.versionId = UUIDUtil.toString(versionId);
        this.componentId = UUIDUtil.toString(componentId);
        this.requestId = UUIDUtil.toString(requestId);
        this.status = inventoryStatus;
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
            // Parsed only when the cache is empty. A malformed string makes UUID.fromString throw
            // IllegalArgumentException.
            resourceUuid = UUIDUtil.fromString(resourceId);
        }
        return resourceUuid;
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
    
    // Among these entries, the only setter for dateCreated. On a managed entity the new time is
    // saved like any other field change.
    public void setDateCreated(long time) {
        this.dateCreated = time;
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
        // Any non-zero ghostedDate counts as deleted.
        return ghostedDate != 0;
    }
    
    public void setGhostedDate(long ghostedDate) {
        // A second ghosting throws, so the first non-zero date is kept; calling with 0 on a live
        // row leaves it live.
        if (this.ghostedDate != 0) {
            throw new UnsupportedOperationException("Cannot change the ghosted date once set.");
        }
        this.ghostedDate = ghostedDate;
    }
    
    
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof ResourceInventoryEntry) {
            ResourceInventoryEntry other = (ResourceInventoryEntry) obj;
            // Equality follows the id alone, matching hashCode.
            result = other.getId().equals(getId());
        }

        return result;
    }


    @Override
    public int hashCode() {
        int hash = 1;
        // Class hash times 31 plus id hash, seeded with 1; only values fixed after construction
        // feed it.
        hash = hash * 31 + getClass().hashCode();
        hash = hash * 31 + getId().hashCode();
        return hash;
    }
    


    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + getId();
    }
}
