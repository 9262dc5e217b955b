/*
 * Declares the storage operations that InventoryService delegates to for four kinds of inventory
 * entry: environment properties, resource configs, resources and desired entries. The service's
 * read calls mostly pass includeGhosted as false. Its deprecated add methods call a delete method
 * here before the matching create method. Each offer method receives a fresh updater plus a handle
 * that runs that updater against a Hibernate session, and the service returns whatever updater
 * comes back to its own callers.
 */
package com.torrotix.air.inventory;

import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.air.inventory.domain.EnvironmentPropertyInventoryEntry;
import com.torrotix.air.inventory.domain.ResourceConfigInventoryEntry;
import com.torrotix.air.inventory.domain.ResourceInventoryEntry;

import java.util.List;
import java.util.UUID;

/**
 * InventoryService looks this up from ServiceRegistry on every call, so whichever implementation
 * is registered there serves all of the service's reads and writes.
 */
public interface InventoryFactory {

    // -- Environment Properties
    //

    public EnvironmentPropertyInventoryEntry createEnvironmentPropertyEntry(String envId,
            String propSheetDefId, Integer version, String requestId);

    /**
     * The flag chooses whether ghosted entries are returned; the service's only call here passes
     * false.
     */
    public List<EnvironmentPropertyInventoryEntry> getEnvironmentPropertyEntries(String envId,
            boolean includeGhosted);

    /**
     * The deprecated addEnvironmentPropertyEntry calls this before createEnvironmentPropertyEntry,
     * so the environment and property sheet pair is cleared ahead of the new entry.
     */
    public void deleteEnvironmentPropertyEntries(String envId, String propSheetDefId);

    /**
     * The handle forwards a session to the updater's package-private execute method. The service
     * returns this method's result to callers, who then queue their changes on it.
     */
    public EnvironmentPropertyInventoryUpdater offerEnvironmentPropertyInventoryUpdater(
            EnvironmentPropertyInventoryUpdater updater, UpdaterExecutionHandle handle);

    // -- Resource Config
    //

    public ResourceConfigInventoryEntry createResourceConfigEntry(String resourceId,
            String propSheetDefPath, Integer version, String deploymentRequestId);

    public List<ResourceConfigInventoryEntry> getResourceConfigEntries(String resourceId,
            boolean includeGhosted);

    /**
     * This path-filtered overload is what addResourceConfigEntries queries for each requested
     * resource and path pair to collect the entries it will delete.
     */
    public List<ResourceConfigInventoryEntry> getResourceConfigEntries(String resourceId,
            String propSheetPath, boolean includeGhosted);

    public void deleteResourceConfigEntries(String resourceId, String propSheetDefPath);

    /**
     * Receives every entry gathered by addResourceConfigEntries, so the deletion is one call
     * rather than one per pair.
     */
    public void deleteResourceConfigEntries(List<ResourceConfigInventoryEntry> list);

    public void clearResourceConfigEntries(String resourceId);

    public ResourceConfigInventoryUpdater offerResourceConfigInventoryUpdater(
            ResourceConfigInventoryUpdater updater, UpdaterExecutionHandle handle);

    // -- Resources
    //

    public List<ResourceInventoryEntry> getAllActiveResourceInventoryEntries();

    public ResourceInventoryEntry createResourceEntry(String resourceId, String componentId,
            String versionId, String status, String deploymentRequestId);

    /**
     * The lookup key is resource, version and status; componentId is not part of it, and
     * deleteResourceEntry uses the same key.
     */
    public ResourceInventoryEntry getResourceEntry(String resourceId, String versionId,
            String status, boolean includeGhosted);

    public List<ResourceInventoryEntry> getResourceEntriesForVersion(String versionId,
            boolean includeGhosted);

    public List<ResourceInventoryEntry> getResourceEntriesForResourceAndComponent(String resourceId,
            String componentId, boolean includeGhosted);

    public List<ResourceInventoryEntry> getResourceEntriesForResource(String resourceId,
            boolean includeGhosted);

    public void deleteResourceEntry(String resourceId, String versionId, String status);

    /**
     * Keyed on component rather than version; addUniqueResourceEntry calls it before
     * addResourceEntry.
     */
    public void deleteResourceEntries(String resourceId, String componentId, String status);

    public void deleteResourceEntriesForComponent(String componentId);

    public void deleteResourceEntriesForResource(String resourceId);

    public ResourceInventoryUpdater offerResourceInventoryUpdater(
            ResourceInventoryUpdater updater, UpdaterExecutionHandle handle);

    // -- Desired
    //

    public DesiredInventoryEntry createDesiredEntry(String environmentId, String roleId,
            String componentId, String versionId, String status, String deploymentRequestId);

    /**
     * Uses the same key as deleteDesiredEntry: environment, role, version and status.
     */
    public DesiredInventoryEntry getDesiredEntry(String environmentId, String roleId,
            String versionId, String status, boolean includeGhosted);

    public List<DesiredInventoryEntry> getDesiredEntriesForEnvironment(String environmentId,
            boolean includeGhosted);

    public List<DesiredInventoryEntry> getLatestDesiredEntriesForEnvironment(String environmentId,
            boolean includeGhosted);

    public List<DesiredInventoryEntry> getDesiredEntriesForDeploymentRequest(String
            deploymentRequestId, boolean includeGhosted);

    public void deleteDesiredEntry(String environmentId, String roleId, String versionId,
            String status);

    public void deleteDesiredEntries(String environmentId, String roleId,
            String componentId, String status);

    public void deleteDesiredEntriesForComponent(String componentId);

    public void deleteDesiredEntriesForEnvironment(String environmentId);

    /**
     * removeDesiredEntry(UUID) calls this to recover the key fields that the key-based delete
     * needs.
     */
    public DesiredInventoryEntry getDesiredEntry(UUID inventoryId);

    public DesiredInventoryUpdater offerDesiredInventoryUpdater(DesiredInventoryUpdater updater,
            UpdaterExecutionHandle handle);
}
