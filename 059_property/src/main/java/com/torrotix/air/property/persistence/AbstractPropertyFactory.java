/*
 * Gives entity factories shared lookups of persistent objects, from either the Hibernate session
 * or the version-control session, both fetched from the PropertyConfiguration singleton on every
 * call. Every read path passes its results through filterForRead, which subclasses can override to
 * reject or adjust entities; by default entities pass unchanged.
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
import java.util.List;
import java.util.UUID;

import org.hibernate.Session;

public abstract class AbstractPropertyFactory<T extends AbstractEntity<UUID> & Persistent> {
    protected Session getDBSession() {
        PropertyConfiguration config = PropertyConfiguration.getInstance();
        return config.getSessionLookup().getSession();
    }
    
    /**
     * Loads by ID from the Hibernate session, then filters. A missing row and a row the filter
     * turns to null both raise IllegalArgumentException naming typeName and the id.
     */
    protected T getEntityForId(Class persistentClass, Object id, String typeName) {
        T result =  null;
        result = (T) getDBSession().get(persistentClass, (Serializable) id);
        if (result != null) {
            result = filterForRead(result);
        }
        if (result == null) {
            throw new IllegalArgumentException("No " + typeName + " exists with ID " + String.valueOf(id) + ".");
        }
        
        return result;
    }
    
    protected com.torrotix.air.vc.Session getVCSession() {
        PropertyConfiguration config = PropertyConfiguration.getInstance();
        Repository repository = config.getRepository();
        com.torrotix.air.vc.Session result = repository.getSession();
        
        return result;
    }

    /**
     * Unlike getEntityForId, a null from the filter is returned to the caller instead of being
     * thrown.
     */
    protected T restore(Handle handle) {
        T result = (T) getVCSession().restore(handle);
        result = filterForRead(result);
        
        return result;
    }

    /**
     * Keeps list positions: an entry the filter rejects becomes null in the result rather than
     * being dropped, so the result has the same size as the restored list.
     */
    protected List<T> restoreLatestWithPaths(List<String> paths, boolean skipVersionCount) {
        List<Persistent> result = getVCSession().restoreLatestWithPaths(paths, skipVersionCount);
        List<T> finRes = new ArrayList<T>(result.size());
        for (int i = 0; i < result.size(); i++) {
            finRes.add(filterForRead((T) result.get(i)));
        }

        return finRes;
    }

    protected List<T> restoreAllInPath(Class<T> clazz, String path) {
        List<T> result = getVCSession().restoreAllInPath(clazz, path);
        result = filterListForRead(result);
        
        return result;
    }

    protected List<T> restoreAllInPathForCommit(Class<T> clazz, String path, Long commit) {
        List<T> result = getVCSession().restoreAllInPathForCommit(clazz, path, commit);
        result = filterListForRead(result);
        
        return result;
    }

    public Commit getCommit(Long commit) {
        return getVCSession().getCommit(commit);
    }

    protected int getVersionCount(Persistent persistent) {
        return getVCSession().getVersionCountForPersistent(persistent);
    }

    protected List<Commit> getCommits(Persistent persistent) {
        return getVCSession().getCommitsForPersistent(persistent);
    }
    
    /**
     * Returning null marks the entity as not readable by the caller.
     */
    protected T filterForRead(T result) {
        // do nothing by default
        return result;
    }

    /**
     * Drops entries whose filtered result is null, but adds the original element rather than the
     * filtered one, so an override returning a different object only decides whether the element
     * is kept.
     */
    protected List<T> filterListForRead(List<T> result) {
        List<T> filteredResult = new ArrayList<T>();
        for (T singleResult : result) {
            if (filterForRead(singleResult) != null) {
                filteredResult.add(singleResult);
            }
        }
        result = filteredResult;
        return result;
    }
}
