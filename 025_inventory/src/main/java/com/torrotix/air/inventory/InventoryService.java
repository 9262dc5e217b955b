/*
 * Gives the rest of the program one singleton entry point to the inventory, and hands every call
 * to the InventoryFactory registered in ServiceRegistry. Read methods pass includeGhosted as false
 * unless the caller supplies the flag. The deprecated add methods replace data by calling a
 * factory delete before the matching create. The get...InventoryUpdater methods each build a new
 * updater, wrap its package-private execute in an UpdaterExecutionHandle, and pass both to the
 * factory. Callers fill the updater they get back. The queued work is applied inside a Hibernate
 * session only when the handle's execute is called.
 */
package com.torrotix.air.inventory;

import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.air.inventory.domain.EnvironmentPropertyInventoryEntry;
import com.torrotix.air.inventory.domain.ResourceConfigInventoryEntry;
import com.torrotix.air.inventory.domain.ResourceInventoryEntry;
import com.torrotix.commons.service.ServiceRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.hibernate.Session;

public class InventoryService {
    
    // -- Static Interface
    //
    
    private static InventoryService instance = new InventoryService();
    
    /**
     * Returns the eagerly created instance. The constructor is protected, so a subclass can
     * override getInventoryFactory, but this accessor still hands out the base instance.
     */
    public static InventoryService getInstance() {
        return instance;
    }

    // -- Inner Classes
    
    public static final class AddResourceConfigEntry {
        /**
         * These fields are package-private and read directly by addResourceConfigEntries. The
         * version is a primitive int, which is boxed when passed to the factory's Integer
         * parameter.
         */
        String resourceId;
        String path;
        int version;
        String requestId;

        public AddResourceConfigEntry(String resourceId, String path, int version,
                String requestId) {
            
            this.resourceId = resourceId;
            this.path = path;
            this.version = version;
            this.requestId = requestId;
        }
    }
    
    // -- Initialization
    //
    
    protected InventoryService() {
    }
    
    // -- Environment Properties
    //
    
    /**
     * @deprecated Use {@link #getEnvironmentPropertyInventoryUpdater()}
     */
    @Deprecated
    public void addEnvironmentPropertyEntry(String envId, String propSheetDefId, Integer version,
            String requestId) {
        
        // The delete runs first so it cannot remove the entry created on the next line; envId and
        // propSheetDefId together act as the replacement key.
        getInventoryFactory().deleteEnvironmentPropertyEntries(envId, propSheetDefId);
        getInventoryFactory().createEnvironmentPropertyEntry(
                envId, propSheetDefId, version, requestId);
    }


    public List<EnvironmentPropertyInventoryEntry> getEnvironmentPropEntries(String envId) {
        return getInventoryFactory().getEnvironmentPropertyEntries(envId, false);
    }

    public EnvironmentPropertyInventoryUpdater getEnvironmentPropertyInventoryUpdater() {
        final EnvironmentPropertyInventoryUpdater updater =
            new EnvironmentPropertyInventoryUpdater();
        
        // The anonymous handle captures the final local updater. This lets the factory trigger
        // execute, which is package-private, while callers only see the public queueing methods.
        UpdaterExecutionHandle handle =new UpdaterExecutionHandle() {
            public void execute(Session session) {
                updater.execute(session);
            }
        };
        
        // Returns the factory's result rather than the local updater, so the factory decides which
        // updater the caller receives.
        return getInventoryFactory().offerEnvironmentPropertyInventoryUpdater(updater, handle);
    }
    
    // -- Resource Configs
    //
    
    /**
     * @deprecated Use {@link #getResourceConfigInventoryUpdater()}
     */
    @Deprecated
    public void addResourceConfigEntry(String resourceId, String propSheetDefPath, Integer version,
            String requestId) {
        
        // Delete before create, as in addEnvironmentPropertyEntry, keyed on resource and property
        // sheet path.
        getInventoryFactory().deleteResourceConfigEntries(resourceId, propSheetDefPath);
        getInventoryFactory().createResourceConfigEntry(
                resourceId, propSheetDefPath, version, requestId);
    }
    
    /**
     * @deprecated Use {@link #getResourceConfigInventoryUpdater()}
     */
    @Deprecated
    public void addResourceConfigEntries(List<AddResourceConfigEntry> adds) {

        // Fetches the factory once and reuses it for the queries, the bulk delete and the creates.
        InventoryFactory f = getInventoryFactory();
        
        // aggregate old entries for delete
        List<ResourceConfigInventoryEntry> old = new ArrayList<ResourceConfigInventoryEntry>();
        // All old entries are gathered before any create, so the delete can only reach entries
        // that existed before this call. Only non-ghosted entries are collected. For example, adds
        // of (r1, p1, 2) and (r2, p1, 5) query (r1, p1) and (r2, p1), delete both results in one
        // call, then create two entries.
        for (AddResourceConfigEntry e : adds) {
            old.addAll(f.getResourceConfigEntries(e.resourceId, e.path, false));
        }

        // delete with all entries at once
        f.deleteResourceConfigEntries(old);
        
        // add the new entries
        for (AddResourceConfigEntry e : adds) {
            // Creates run in list order after the delete. An empty adds list skips both loops but
            // still sends an empty list to the factory's delete.
            f.createResourceConfigEntry(e.resourceId, e.path, e.version, e.requestId);
        }
    }

    public List<ResourceConfigInventoryEntry> getResourceConfigEntries(String resourceId) {
        return getInventoryFactory().getResourceConfigEntries(resourceId, false);
    }

    /**
     * @deprecated Use {@link #getResourceConfigInventoryUpdater()}
     */
    @Deprecated
    public void clearResourceConfigInventory(String resourceId) {
        // Goes through the factory's clear call, which takes only the resource id, rather than the
        // path-keyed delete.
        getInventoryFactory().clearResourceConfigEntries(resourceId);
    }

    public ResourceConfigInventoryUpdater getResourceConfigInventoryUpdater() {
        final ResourceConfigInventoryUpdater updater = new ResourceConfigInventoryUpdater();
        
        UpdaterExecutionHandle handle =new UpdaterExecutionHandle() {
            public void execute(Session session) {
                updater.execute(session);
            }
        };
        
        // Same wrapping as the environment property updater. Callers queue addEntry and
        // removeEntriesForResource on the returned updater, and that work runs only when the
        // handle's execute is called.
        return getInventoryFactory().offerResourceConfigInventoryUpdater(updater, handle);
    }
    
    // -- Resources
    //
    
    public List<ResourceInventoryEntry> getAllActiveResourceInventory() {
        return getInventoryFactory().getAllActiveResourceInventoryEntries();
    }
    
    /**
     * @deprecated Use {@link #getResourceInventoryUpdater()}
     */
    @Deprecated
    public void addResourceEntry(String resourceId, String componentId, String versionId,
            String status, String requestId) {

        // The delete and the create share resource, version and status as the key. componentId is
        // stored on the new entry but takes no part in the delete.
        getInventoryFactory().deleteResourceEntry(resourceId, versionId, status);
        
        getInventoryFactory().createResourceEntry(
                resourceId, componentId, versionId, status, requestId);
    }

    /**
     * @deprecated Use {@link #getResourceInventoryUpdater()}
     */
    @Deprecated
    public void addUniqueResourceEntry(String resourceId, String componentId, String versionId,
            String status, String requestId) {

        // The first delete is keyed on resource, component and status, so entries for any version
        // of that component are in scope. addResourceEntry then repeats a version-keyed delete
        // before creating the entry.
        getInventoryFactory().deleteResourceEntries(resourceId, componentId, status);
        
        addResourceEntry(resourceId, componentId, versionId, status, requestId);
    }

    public List<ResourceInventoryEntry> getResourceEntriesForResource(String resourceId) {
        return getInventoryFactory().getResourceEntriesForResource(resourceId, false);
    }

    public List<ResourceInventoryEntry> getResourceEntriesForResourceAndComponent(String resourceId,
            String componentId) {
        
        return getInventoryFactory().getResourceEntriesForResourceAndComponent(resourceId,
                componentId, false);
    }
    
    public List<ResourceInventoryEntry> getResourceEntriesForVersion(String versionId) {
        return getInventoryFactory().getResourceEntriesForVersion(versionId, false);
    }

    /**
     * @deprecated Use {@link #getResourceInventoryUpdater()}
     */
    @Deprecated
    public void removeResourceEntry(String resourceId, String versionId, String status) {
        getInventoryFactory().deleteResourceEntry(resourceId, versionId, status);
    }

    /**
     * @deprecated Use {@link #getResourceInventoryUpdater()}
     */
    @Deprecated
    public void removeResourceEntriesForComponent(String componentId) {
        getInventoryFactory().deleteResourceEntriesForComponent(componentId);
    }

    /**
     * @deprecated Use {@link #getResourceInventoryUpdater()}
     */
    @Deprecated
    public void removeResourceEntriesForResource(String resourceId) {
        getInventoryFactory().deleteResourceEntriesForResource(resourceId);
    }

    public ResourceInventoryUpdater getResourceInventoryUpdater() {
        final ResourceInventoryUpdater updater = new ResourceInventoryUpdater();
        
        UpdaterExecutionHandle handle =new UpdaterExecutionHandle() {
            public void execute(Session session) {
                updater.execute(session);
            }
        };
        
        return getInventoryFactory().offerResourceInventoryUpdater(updater, handle);
    }
    
    // -- Desired
    //

    /**
     * @deprecated Use {@link #getDesiredInventoryUpdater()}
     */
    @Deprecated
    public void addDesiredEntry(String environmentId, String roleId, String componentId,
            String versionId, String status, String deploymentRequestId) {
        
        // Environment, role, version and status form the replacement key; componentId only goes
        // into the new entry.
        getInventoryFactory().deleteDesiredEntry(environmentId, roleId, versionId, status);
        getInventoryFactory().createDesiredEntry(environmentId, roleId,
                componentId, versionId, status, deploymentRequestId);
    }

    /**
     * @deprecated Use {@link #getDesiredInventoryUpdater()}
     */
    @Deprecated
    public void addUniqueDesiredEntry(String environmentId, String roleId, String componentId,
            String versionId, String status, String deploymentRequestId) {
        
        // Uses a component-keyed delete first, then addDesiredEntry's version-keyed delete and
        // create, mirroring addUniqueResourceEntry.
        getInventoryFactory().deleteDesiredEntries(environmentId, roleId, componentId, status);
        
        addDesiredEntry(environmentId, roleId, componentId, versionId, status, deploymentRequestId);
    }

    public List<DesiredInventoryEntry> getDesiredEntriesForEnvironment(String environmentId) {
        return getInventoryFactory().getDesiredEntriesForEnvironment(environmentId, false);
    }
    
    /**
     * This is the only reader in the service that lets the caller include ghosted entries.
     */
    public List<DesiredInventoryEntry> getDesiredEntriesForEnvironment(String environmentId,
            boolean includeGhosted) {
        
        return getInventoryFactory().getDesiredEntriesForEnvironment(environmentId, includeGhosted);
    }

    public List<DesiredInventoryEntry> getLatestDesiredEntriesForEnvironment(String environmentId) {
        return getInventoryFactory().getLatestDesiredEntriesForEnvironment(environmentId, false);
    }

    public List<DesiredInventoryEntry> getDesiredEntriesForDeploymentRequest(
            String deploymentRequestId) {
        
        return getInventoryFactory().getDesiredEntriesForDeploymentRequest(
                deploymentRequestId, false);
    }

    /**
     * @deprecated Use {@link #getDesiredInventoryUpdater()}
     */
    @Deprecated
    public void removeDesiredEntry(String environmentId, String roleId, String versionId,
            String status) {
        
        getInventoryFactory().deleteDesiredEntry(environmentId, roleId, versionId, status);
    }

    /**
     * @deprecated Use {@link #getDesiredInventoryUpdater()}
     */
    @Deprecated
    public void removeDesiredEntry(UUID inventoryId) {
        // Looks the entry up only to recover its key, so removal goes through the key-based delete
        // rather than the id. If the factory returns null for an unknown id, reading its fields
        // throws NullPointerException.
        DesiredInventoryEntry entry = getInventoryFactory().getDesiredEntry(inventoryId);
        
        removeDesiredEntry(entry.getEnvironmentId(), entry.getRoleId(), entry.getVersionId(),
                entry.getStatus());
    }

    /**
     * @deprecated Use {@link #getDesiredInventoryUpdater()}
     */
    @Deprecated
    public void removeDesiredEntriesForComponent(String componentId) {
        getInventoryFactory().deleteDesiredEntriesForComponent(componentId);
    }

    public DesiredInventoryEntry getDesiredEntry(UUID inventoryId) {
        DesiredInventoryEntry entry = getInventoryFactory().getDesiredEntry(inventoryId);
        
        return entry;
    }
    
    public DesiredInventoryEntry getDesiredEntry(String envId, String roleId, String componentVersionId,
            String status) {
        
        // componentVersionId fills the factory's versionId parameter, and ghosted entries are
        // excluded.
        DesiredInventoryEntry entry = getInventoryFactory().getDesiredEntry(envId, roleId,
                componentVersionId, status, false);
        
        return entry;
    }
    
    public DesiredInventoryUpdater getDesiredInventoryUpdater() {
        final DesiredInventoryUpdater updater = new DesiredInventoryUpdater();
        
        UpdaterExecutionHandle handle =new UpdaterExecutionHandle() {
            public void execute(Session session) {
                updater.execute(session);
            }
        };
        
        return getInventoryFactory().offerDesiredInventoryUpdater(updater, handle);
    }
    
    // -- Protected
    //
    
    protected InventoryFactory getInventoryFactory() {
        // The registry is consulted on every call rather than cached, so each method sees the
        // currently registered factory. The cast throws ClassCastException if the registry returns
        // some other type.
        return (InventoryFactory) ServiceRegistry.getInstance().getInstance(InventoryFactory.class);
    }
}
