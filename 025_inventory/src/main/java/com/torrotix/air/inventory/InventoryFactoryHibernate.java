/*
 * Creates, queries and deletes four kinds of inventory entry through the Hibernate session that
 * sessionLookup returns at each call. All queries go through find, which builds HQL on the
 * entity's simple class name with alias e. Unless ghosted rows are asked for, find adds a
 * ghostedDate = 0 filter, and it binds name/value parameters. Deletes go through delete, which
 * flushes at once. offer registers a transaction synchronization that runs the handle against the
 * same session before completion. Single-entry getters return the first match or null.
 */
package com.torrotix.air.inventory;

import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.air.inventory.domain.EnvironmentPropertyInventoryEntry;
import com.torrotix.air.inventory.domain.ResourceConfigInventoryEntry;
import com.torrotix.air.inventory.domain.ResourceInventoryEntry;
import com.torrotix.persistence.hibernate.SessionLookup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.transaction.Synchronization;

import org.hibernate.Query;
import org.hibernate.Session;

/**
 * The inventory factory over the Hibernate session of the calling thread's transaction. Deletes remove
 * rows; an offered updater runs in the same session just before that transaction commits.
 */
public class InventoryFactoryHibernate implements InventoryFactory {

    /**
     * No Session is kept in a field; each operation asks the lookup again.
     */
    private final SessionLookup sessionLookup;

    public InventoryFactoryHibernate(SessionLookup sessionLookup) {
        this.sessionLookup = sessionLookup;
    }

    // -- Environment Properties

    public EnvironmentPropertyInventoryEntry createEnvironmentPropertyEntry(String envId,
            String propSheetDefId, Integer version, String requestId) {
        // save returns the same object it was given, now attached to the session.
        return save(new EnvironmentPropertyInventoryEntry(envId, propSheetDefId, version, requestId));
    }

    public List<EnvironmentPropertyInventoryEntry> getEnvironmentPropertyEntries(String envId,
            boolean includeGhosted) {
        // With includeGhosted false, only rows whose ghostedDate is 0 are returned.
        return find(EnvironmentPropertyInventoryEntry.class, includeGhosted, "e.environmentId = :env", "env", envId);
    }

    public void deleteEnvironmentPropertyEntries(String envId, String propSheetDefId) {
        // Deletes pass true, so ghosted rows of the pair are removed too; propSheetDefId is
        // matched against componentId.
        delete(find(EnvironmentPropertyInventoryEntry.class, true,
                "e.environmentId = :env and e.componentId = :comp", "env", envId, "comp", propSheetDefId));
    }

    public EnvironmentPropertyInventoryUpdater offerEnvironmentPropertyInventoryUpdater(
            EnvironmentPropertyInventoryUpdater updater, UpdaterExecutionHandle handle) {
        // The updater comes back unchanged; only the handle's work is deferred until the
        // transaction completes.
        return offer(updater, handle);
    }

    // -- Resource Config

    public ResourceConfigInventoryEntry createResourceConfigEntry(String resourceId,
            String propSheetDefPath, Integer version, String deploymentRequestId) {
        return save(new ResourceConfigInventoryEntry(resourceId, propSheetDefPath, version, deploymentRequestId));
    }

    public List<ResourceConfigInventoryEntry> getResourceConfigEntries(String resourceId,
            boolean includeGhosted) {
        return find(ResourceConfigInventoryEntry.class, includeGhosted, "e.resourceId = :res", "res", resourceId);
    }

    public List<ResourceConfigInventoryEntry> getResourceConfigEntries(String resourceId,
            String propSheetPath, boolean includeGhosted) {
        return find(ResourceConfigInventoryEntry.class, includeGhosted,
                "e.resourceId = :res and e.propSheetPath = :path", "res", resourceId, "path", propSheetPath);
    }

    public void deleteResourceConfigEntries(String resourceId, String propSheetDefPath) {
        delete(getResourceConfigEntries(resourceId, propSheetDefPath, true));
    }

    /**
     * An empty list deletes nothing but still flushes the session.
     */
    public void deleteResourceConfigEntries(List<ResourceConfigInventoryEntry> list) {
        delete(list);
    }

    public void clearResourceConfigEntries(String resourceId) {
        delete(getResourceConfigEntries(resourceId, true));
    }

    public ResourceConfigInventoryUpdater offerResourceConfigInventoryUpdater(
            ResourceConfigInventoryUpdater updater, UpdaterExecutionHandle handle) {
        return offer(updater, handle);
    }

    // -- Resources

    public List<ResourceInventoryEntry> getAllActiveResourceInventoryEntries() {
        // A condition that is always true lets find append it after its ghostedDate prefix, giving
        // "e.ghostedDate = 0 and 1 = 1", which returns all live rows.
        return find(ResourceInventoryEntry.class, false, "1 = 1");
    }

    public ResourceInventoryEntry createResourceEntry(String resourceId, String componentId,
            String versionId, String status, String deploymentRequestId) {
        return save(new ResourceInventoryEntry(resourceId, componentId, versionId, status, deploymentRequestId));
    }

    public ResourceInventoryEntry getResourceEntry(String resourceId, String versionId,
            String status, boolean includeGhosted) {
        // The query has no order by, so when several rows match, the database decides which comes
        // first.
        return first(find(ResourceInventoryEntry.class, includeGhosted,
                "e.resourceId = :res and e.versionId = :ver and e.status = :status",
                "res", resourceId, "ver", versionId, "status", status));
    }

    public List<ResourceInventoryEntry> getResourceEntriesForVersion(String versionId,
            boolean includeGhosted) {
        return find(ResourceInventoryEntry.class, includeGhosted, "e.versionId = :ver", "ver", versionId);
    }

    public List<ResourceInventoryEntry> getResourceEntriesForResourceAndComponent(String resourceId,
            String componentId, boolean includeGhosted) {
        return find(ResourceInventoryEntry.class, includeGhosted,
                "e.resourceId = :res and e.componentId = :comp", "res", resourceId, "comp", componentId);
    }

    public List<ResourceInventoryEntry> getResourceEntriesForResource(String resourceId,
            boolean includeGhosted) {
        return find(ResourceInventoryEntry.class, includeGhosted, "e.resourceId = :res", "res", resourceId);
    }

    public void deleteResourceEntry(String resourceId, String versionId, String status) {
        delete(find(ResourceInventoryEntry.class, true,
                "e.resourceId = :res and e.versionId = :ver and e.status = :status",
                "res", resourceId, "ver", versionId, "status", status));
    }

    public void deleteResourceEntries(String resourceId, String componentId, String status) {
        delete(find(ResourceInventoryEntry.class, true,
                "e.resourceId = :res and e.componentId = :comp and e.status = :status",
                "res", resourceId, "comp", componentId, "status", status));
    }

    public void deleteResourceEntriesForComponent(String componentId) {
        delete(find(ResourceInventoryEntry.class, true, "e.componentId = :comp", "comp", componentId));
    }

    public void deleteResourceEntriesForResource(String resourceId) {
        delete(getResourceEntriesForResource(resourceId, true));
    }

    public ResourceInventoryUpdater offerResourceInventoryUpdater(
            ResourceInventoryUpdater updater, UpdaterExecutionHandle handle) {
        return offer(updater, handle);
    }

    // -- Desired

    public DesiredInventoryEntry createDesiredEntry(String environmentId, String roleId,
            String componentId, String versionId, String status, String deploymentRequestId) {
        return save(new DesiredInventoryEntry(environmentId, roleId, componentId, versionId, status,
                deploymentRequestId));
    }

    public DesiredInventoryEntry getDesiredEntry(String environmentId, String roleId,
            String versionId, String status, boolean includeGhosted) {
        // A null roleId is mapped to NULL_VALUE before matching.
        return first(findDesired(environmentId, roleId, versionId, status, includeGhosted));
    }

    public List<DesiredInventoryEntry> getDesiredEntriesForEnvironment(String environmentId,
            boolean includeGhosted) {
        return find(DesiredInventoryEntry.class, includeGhosted, "e.environmentId = :env", "env", environmentId);
    }

    /**
     * The newest entry of each role and component in the environment.
     */
    public List<DesiredInventoryEntry> getLatestDesiredEntriesForEnvironment(String environmentId,
            boolean includeGhosted) {
        List<DesiredInventoryEntry> result = new ArrayList<DesiredInventoryEntry>();
        Set<String> seen = new HashSet<String>();
        // Newest rows come first, so for each role/component key the first row kept is the latest.
        // For example, a second "web/app" row is skipped because seen.add returns false. The order
        // by clause follows the condition, so the ghostedDate prefix still forms valid HQL.
        for (DesiredInventoryEntry e : find(DesiredInventoryEntry.class, includeGhosted,
                "e.environmentId = :env order by e.dateCreated desc", "env", environmentId)) {
            if (seen.add(e.getRoleId() + "/" + e.getComponentId())) {
                result.add(e);
            }
        }
        return result;
    }

    public List<DesiredInventoryEntry> getDesiredEntriesForDeploymentRequest(String
            deploymentRequestId, boolean includeGhosted) {
        return find(DesiredInventoryEntry.class, includeGhosted, "e.requestId = :req", "req", deploymentRequestId);
    }

    public void deleteDesiredEntry(String environmentId, String roleId, String versionId,
            String status) {
        delete(findDesired(environmentId, roleId, versionId, status, true));
    }

    public void deleteDesiredEntries(String environmentId, String roleId,
            String componentId, String status) {
        // role() maps a null roleId so that rows stored with NULL_VALUE match.
        delete(find(DesiredInventoryEntry.class, true,
                "e.environmentId = :env and e.roleId = :role and e.componentId = :comp and e.status = :status",
                "env", environmentId, "role", role(roleId), "comp", componentId, "status", status));
    }

    public void deleteDesiredEntriesForComponent(String componentId) {
        delete(find(DesiredInventoryEntry.class, true, "e.componentId = :comp", "comp", componentId));
    }

    public void deleteDesiredEntriesForEnvironment(String environmentId) {
        delete(getDesiredEntriesForEnvironment(environmentId, true));
    }

    public DesiredInventoryEntry getDesiredEntry(UUID inventoryId) {
        // This is a primary key lookup with no ghostedDate filter; Session.get returns null when
        // there is no such row.
        return (DesiredInventoryEntry) getSession().get(DesiredInventoryEntry.class, inventoryId);
    }

    public DesiredInventoryUpdater offerDesiredInventoryUpdater(DesiredInventoryUpdater updater,
            UpdaterExecutionHandle handle) {
        return offer(updater, handle);
    }

    // -- Helpers

    private List<DesiredInventoryEntry> findDesired(String environmentId, String roleId, String versionId,
            String status, boolean includeGhosted) {
        return find(DesiredInventoryEntry.class, includeGhosted,
                "e.environmentId = :env and e.roleId = :role and e.versionId = :ver and e.status = :status",
                "env", environmentId, "role", role(roleId), "ver", versionId, "status", status);
    }

    /** A missing role is stored as NULL_VALUE. */
    private static String role(String roleId) {
        // For example, null becomes NULL_VALUE, because "e.roleId = :role" bound to null would
        // match no row.
        return roleId == null ? DesiredInventoryEntry.NULL_VALUE : roleId;
    }

    /**
     * Entries of the type matching the condition, live ones only unless includeGhosted; params are
     * name, value pairs.
     */
    @SuppressWarnings("unchecked")
    private <T> List<T> find(Class<T> type, boolean includeGhosted, String condition, Object... params) {
        // For example, includeGhosted false with "e.resourceId = :res" gives "e.ghostedDate = 0
        // and e.resourceId = :res".
        String where = includeGhosted ? condition : "e.ghostedDate = 0 and " + condition;
        // The query names the entity by getSimpleName, so the mapped entity name must equal the
        // simple class name.
        Query query = getSession().createQuery("from " + type.getSimpleName() + " e where " + where);
        // params must alternate a String name and its value; an odd count throws on params[i + 1],
        // and with no params the loop is skipped.
        for (int i = 0; i < params.length; i += 2) {
            query.setParameter((String) params[i], params[i + 1]);
        }
        return query.list();
    }

    private static <T> T first(List<T> list) {
        // Returns null for an empty list, so the single-entry getters return null when nothing
        // matches.
        return list.isEmpty() ? null : list.get(0);
    }

    private <T> T save(T entry) {
        getSession().save(entry);
        return entry;
    }

    /**
     * Any other pending changes in the session are written by the flush too.
     */
    private void delete(List<?> entries) {
        for (Object entry : entries) {
            getSession().delete(entry);
        }
        // Hibernate writes inserts before deletes: delete now so a new entry for the same key fits
        getSession().flush();
    }

    private <T> T offer(T updater, final UpdaterExecutionHandle handle) {
        final Session session = getSession();
        // This needs an active transaction on the session; beforeCompletion then runs while that
        // transaction commits.
        session.getTransaction().registerSynchronization(new Synchronization() {
            public void beforeCompletion() {
                // This is the session captured when offer was called, not a fresh lookup.
                handle.execute(session);
                // the commit has flushed already: write what the updater saved
                session.flush();
            }

            // Nothing is done after completion, whether the transaction committed or rolled back.
            public void afterCompletion(int status) {
            }
        });
        // The synchronization runs only the handle; the updater object is simply passed back.
        return updater;
    }

    private Session getSession() {
        return sessionLookup.getSession();
    }
}
