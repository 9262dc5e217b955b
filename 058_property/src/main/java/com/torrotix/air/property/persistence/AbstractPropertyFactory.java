/*
 * Base for factories that load one entity type T from two stores: Hibernate rows looked up by
 * UUID, and versioned objects restored through the repository's version-control session by handle,
 * path or commit. Both sessions are looked up again from the PropertyConfiguration singleton on
 * each call, so the factory itself keeps no state beyond the batch size constant. Every
 * version-control restore passes its results through filterForRead, a hook that accepts everything
 * here and that subclasses may override to return null for entries they reject.
 */
package com.torrotix.air.property.persistence;

import com.torrotix.air.property.PropertyConfiguration;
import com.torrotix.air.vc.Commit;
import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.Repository;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

public abstract class AbstractPropertyFactory<T extends AbstractEntity<UUID> & Persistent> {

    /**
     * Largest number of ids placed in one IN restriction by getEntitiesForIds.
     */
    private static final int MAX_QUERY_SIZE = 500;

    protected Session getDBSession() {
        PropertyConfiguration config = PropertyConfiguration.getInstance();
        return config.getSessionLookup().getSession();
    }

    @SuppressWarnings("unchecked")
    protected T getEntityForId(Class persistentClass, Object id, String typeName) {
        T result = null;
        // Hibernate's get returns null rather than throwing when no row matches, and that null is
        // turned into an exception naming the type and id.
        result = (T) getDBSession().get(persistentClass, (Serializable)id);
        if(result == null) {
            throw new IllegalArgumentException("No "+typeName+" exists with ID " + id + ".");
        }
        return result;
    }

    /**
     * Ids with no matching row are simply absent from the returned map, duplicate ids yield a
     * single entry, and an empty list runs no query at all.
     */
    protected Map<UUID, T> getEntitiesForIds(Class persistentClass, List<UUID> idsTmp, String typeName) {
        List<T> entities = new ArrayList<T>(idsTmp.size());
        List<UUID> ids = idsTmp;
        // query in batches to keep the IN clause bounded
        while(!ids.isEmpty()) {
            int split = Math.min(ids.size(), MAX_QUERY_SIZE);
            List<UUID> sublist = ids.subList(0, split);
            // The subList views step through the input without changing it; for example, 1200 ids
            // run queries of 500, 500 and 200.
            ids = ids.subList(split, ids.size());
            Criteria c = getDBSession().createCriteria(persistentClass);
            c.add(Restrictions.in("id", sublist));
            entities.addAll(c.list());
        }
        
        Map<UUID, T> result = new HashMap<UUID, T>();
        for(T t : entities) {
            result.put(t.getId(), t);
        }
        return result;
    }

    protected com.torrotix.air.vc.Session getVCSession() {
        PropertyConfiguration config = PropertyConfiguration.getInstance();
        Repository repository = config.getRepository();
        return repository.getSession();
    }

    @SuppressWarnings("unchecked")
    protected T restore(Handle handle) {
        // Unlike the map and path methods, this returns the filter's result as is, so callers may
        // receive null when filterForRead rejects the entity.
        T result = (T)getVCSession().restore(handle);
        result = filterForRead(result);
        return result;
    }
    
    @SuppressWarnings("unchecked")
    protected List<T> restoreLatestWithPaths(List<String> paths, boolean skipVersionCount) {
        List<Persistent> result = getVCSession().restoreLatestWithPaths(paths, skipVersionCount);
        List<T> finRes = new ArrayList<T>(result.size());
        for(int i=0; i<result.size(); i++) {
            // Rejected entries stay in the list as null, so each result keeps its position from
            // the session's list.
            finRes.add(filterForRead((T) result.get(i)));
        }
        return finRes;
    }
    
    @SuppressWarnings("unchecked")
    protected List<T> restoreWithHandles(List<Handle> handles, boolean skipVersionCount) {
        List<Persistent> result = getVCSession().restoreForHandlesIntoList(handles, skipVersionCount);
        List<T> finRes = new ArrayList<T>(result.size());
        for(int i=0; i<result.size(); i++) {
            finRes.add(filterForRead((T) result.get(i)));
        }
        return finRes;
    }
    
    @SuppressWarnings("unchecked")
    protected Map<Handle, T> restoreWithHandlesIntoMap(Collection<Handle> handles, boolean skipVersionCount) {
        Map<Handle, Persistent> result = getVCSession().restoreForHandlesIntoMap(handles, skipVersionCount);
        Map<Handle, T> finRes = new HashMap<Handle, T>(result.size());
        // Iterating the requested handles rather than the returned map means handles missing from
        // the store, or rejected by filterForRead, leave no entry.
        for(Handle handle : handles) {
            T t = filterForRead((T)result.get(handle));
            if(t != null) {
                finRes.put(handle, t);
            }
        }
        return finRes;
    }
    
    @SuppressWarnings("unchecked")
    protected List<T> restoreAllInPath(Class<T> clazz, String path) {
        List<T> result = getVCSession().restoreAllInPath(clazz, path);
        result = filterListForRead(result);
        return result;
    }
    
    @SuppressWarnings("unchecked")
    protected List<T> restoreAllInPathForCommit(Class<T> clazz,
            String path, Long commit) {
        List<T> result = getVCSession().restoreAllInPathForCommit(clazz, path, commit);
        result = filterListForRead(result);
        return result;
    }

    public Commit getCommit(Long commit) {
        return getVCSession().getCommit(commit);
    }
    
    protected int getVersionCount(Persistent p) {
        return getVCSession().getVersionCountForPersistent(p);
    }
    
    protected List<Commit> getCommits(Persistent p) {
        return getVCSession().getCommitsForPersistent(p);
    }
    
    /**
     * Read hook applied to restored entities, where returning null marks an entity as rejected;
     * this default accepts every entity unchanged.
     */
    protected T filterForRead(T result) {
        return result;
    }
    
    /**
     * Keep the entries of a list that filterForRead does not reject.
     * 
     * @param result the list to filter
     * @return the filtered list
     */
    protected List<T> filterListForRead(List<T> result) {
        List<T> filteredResult = new ArrayList<T>();
        for (T singleResult : result) {
            if (filterForRead(singleResult) != null) {
                // Only a null result drops an entry; otherwise the original element is kept, not
                // the value filterForRead returned, and the input list is left unchanged.
                filteredResult.add(singleResult);
            }
        }
        result = filteredResult;
        return result;
    }
}
