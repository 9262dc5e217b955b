package com.torrotix.air.vc;

import com.torrotix.air.vc.metadata.RecordMetadataCondition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Session-level cache of Persistents. Each tracked object is keyed by its Handle, and a per-path
 * index holds the versions present. Reads prefer a tracked instance over the repository's copy,
 * and objects saved in the session can be found before they are committed.
 */
public class Session {
    private static final Logger log = Logger.getLogger(Session.class);

    /**
     * The Repository that generated this Session.
     */
    private Repository repository;

    /**
     * For {@link Persistent}s which are in the Session's cache, map their paths to their versions. 
     */
    private Map<String, SortedSet<Integer>> path2versions;

    /**
     * Map {@link Handle}s only to {@link Persistent}s which are currently tracked by the Session.
     * This is kept in addition to the map from paths to versions as a means of resolving the standard "latest revision"
     * restore which is commonly used.
     */
    private Map<Handle, Persistent> handle2trackedPersistents;

    /**
     * The "current" {@link Transaction} for the session. Currently, nested Transactions are ignored.
     */
    private Transaction transaction;
    
    /**
     * map between path and latest version
     */
    private Map<String,Integer> latestVersionCache;

    private boolean isDebugEnabled;
    private boolean isTraceEnabled;
    
    Session(Repository repository) {
        this.repository = repository;
        path2versions = new HashMap<String, SortedSet<Integer>>();
        // LinkedHashMap keeps entries in the order they were tracked. saveOrUpdate moves a
        // replaced entry to the end.
        handle2trackedPersistents = new LinkedHashMap<Handle, Persistent>();
        transaction = null;
        latestVersionCache = new HashMap<String, Integer>();
        
        // Log levels are read once here, so a level changed later does not affect this Session's
        // debug and trace output.
        isDebugEnabled = log.isDebugEnabled();
        isTraceEnabled = log.isTraceEnabled();
    }

    public Repository getRepository() {
        return repository;
    }
    
    public Transaction beginTransaction() {
        // A second call returns the same Transaction rather than a new one, so all callers share
        // it until unbindTransaction clears it.
        if (transaction == null) {
            transaction = new Transaction(this);
        }
        else if (isDebugEnabled) {
            log.debug("Started a transaction when one was already active. Extending the current session.");
        }
        
        return transaction;
    }
    
    public Transaction getCurrentTransaction() {
        return transaction;
    }
    
    /**
     * Signal to the Session that it no longer has a current Transaction. This method should only be called by the
     * Transaction when it is closed.
     */
    void unbindTransaction(){
        // Only clears the reference. The Transaction object itself is not changed here.
        transaction = null;
    }
    
    /**
     * Save or update a Persistent.
     * If a different version of the same Persistent was restored into the Session, this version is overwritten.
     */
    public void saveOrUpdate(Persistent p) {
        PersistenceData persistenceData = p.getPersistenceData();
        String path = persistenceData.getPath();
        if (path == null) {
            throw new IllegalArgumentException("Cannot persist a Persistent which has no path.");
        }

        // A relative version of 0 marks a persistent that was never saved. Setting it to 1 of 1
        // makes getUnsavedPersistentFromCache treat it as the latest revision of its path.
        if (persistenceData.getRelativeVersion() == 0) {
            persistenceData.setRelativeVersion(1);
            persistenceData.setVersionCount(1);
        }
        
        // If an entry with the same handle is already tracked, it is removed along with its
        // version in path2versions. An emptied set is removed rather than kept. trackPersistent
        // then re-adds both, so p replaces the earlier instance and moves to the end of the
        // tracking order.
        Handle h = new Handle(p);
        Persistent tracked = handle2trackedPersistents.remove(h);
        
        if (tracked != null) {
            SortedSet<Integer> versions = path2versions.remove(path);
            if (versions != null) {
                versions.remove(h.getVersion());
                if (!versions.isEmpty()) {
                    path2versions.put(path, versions);
                }
            }
            
            if (isDebugEnabled) {
                log.debug("Overwriting version of " + path + " currently in session cache.");
            }
        }
        
        trackPersistent(p);
    }
    
    /**
     * Restore the latest Persistent of the given class, stored under the given path.
     * @param clazz - the class of the type of Persistent to restore
     * @param path the path under which to look for the object
     */
    @Deprecated
    public <T extends Persistent> T restore(Class<T> clazz, String path) {
        // The path is normalized through Handle so it matches the paths used as cache keys.
        path = new Handle(path, -1).getPath();
        PersistentReader reader = new PersistentReader(repository);
        T result = reader.readPersistent(clazz, path);

        if (result != null) {
            result = (T)filterFromCacheOrTrack(result);
        }
        else {
            // If the repository has nothing under the path, this falls back to an object saved in
            // this session but not yet committed.
            result = (T)getUnsavedPersistentFromCache(path);
        }
        
        return result;
    }
    
    /**
     * Restore a Persistent of the given class, stored under the given path, at the given version.
     * If version is 0 or negative, the latest Persistent under the path will be restored.
     * @param clazz - the class of the type of Persistent to restore
     * @param path the path under which to look for the object
     * @param version (optional) the version of the object to restore
     */
    @Deprecated
    @SuppressWarnings("unchecked")
    public <T extends Persistent> T restore(Class<T> clazz, String path, int version) {
        path = new Handle(path, -1).getPath();
        PersistentReader reader = new PersistentReader(repository);
        
        T result;   
        // A version of 0 or below means the latest revision.
        if (version <= 0) {
            result = reader.readPersistent(clazz, path);
        }
        else {
            result = reader.readPersistent(clazz, path, version);
        }
        
        if (result != null) {
            result = (T)filterFromCacheOrTrack(result);
        }
        else if (version <= 0){
            result = (T)getUnsavedPersistentFromCache(path);
        }
        
        return result;
    }
    
    /**
     * The repository is read for every handle before the cache is consulted. Each result is then
     * replaced by its tracked instance if one exists. A -1 handle is not resolved from the unsaved
     * cache here, unlike in restoreForHandlesIntoMap.
     */
    public List<Persistent> restoreForHandlesIntoList(List<Handle> handles, boolean skipVersionCount) {
        PersistentReader reader = new PersistentReader(repository);
        Collection<Persistent> collection = reader.getPersistentMapForHandles(handles, skipVersionCount).values();
        List<Persistent> result = new ArrayList<Persistent>(collection);
        
        for (int i = 0; i < result.size(); i++) {
            result.set(i, filterFromCacheOrTrack(result.get(i)));
        }
        
        return result;
    }
    
    public Map<Handle, Persistent> restoreForHandlesIntoMap(Collection<Handle> handles, boolean skipVersionCount) {
        PersistentReader reader = new PersistentReader(repository);

        if (isDebugEnabled) {
            log.debug("restoreForHandlesInMap for " + handles.size() + " handles.");
        }
        
        Map<Handle, Persistent> resolved = new HashMap<Handle, Persistent>();
        List<Handle> unresolvedHandles = new ArrayList<Handle>();
        for (Handle handle : handles) {
            Persistent p;
            
            // A version of -1 asks for the latest revision and is answered from the unsaved cache.
            // Any other version is looked up by exact handle. Only handles not found this way are
            // read from the repository.
            if (handle.getVersion() != null && handle.getVersion() == -1) {
                p = getUnsavedPersistentFromCache(handle.getPath());
            }
            else {
                p = handle2trackedPersistents.get(handle);
            }
            
            if (p != null) {
                resolved.put(handle, p);
            }
            else {
                unresolvedHandles.add(handle);
            }
        }
        
        if (isDebugEnabled) {
            log.debug(resolved.size() + " resolved, " + unresolvedHandles.size() + " unresolved.");
        }
        
        Map<Handle, Persistent> result = reader.getPersistentMapForHandles(unresolvedHandles, skipVersionCount);
        
        // Handles the repository cannot resolve are absent from the returned map. The map is not
        // guaranteed to contain every requested handle.
        for (Handle handle : result.keySet()) {
            Persistent persistent = result.get(handle);
            resolved.put(handle, filterFromCacheOrTrack(persistent));
        }
        
        return resolved;
    }
    
    public List<Persistent> restoreLatestWithPaths(List<String> paths, boolean skipVersionCount) {
        PersistentReader reader = new PersistentReader(repository);
        List<Persistent> result = reader.readLatestWithPaths(paths, skipVersionCount);
        
        for (int i = 0; i < result.size(); i++) {
            result.set(i, filterFromCacheOrTrack(result.get(i)));
        }
        
        return result;
    }
    
    /**
     * Read the latest persistent for the given path
     * @param path The path for which to restore the latest persistent
     * @param skipVersionCount Whether or not to skip filling the versionCount for the persistent.
     * @return The Persistent that has latest persistenceData.version
     */
    public Persistent readLatestWithPath(String path, boolean skipVersionCount){
        PersistentReader persistentReader = new PersistentReader(repository);
        return persistentReader.readLatestWithPath(path, skipVersionCount);
    }

    /**
     * Restore the Persistent object with this handle.
     * @param handle the handle of the object to restore.
     */
    public Persistent restore(Handle handle) {
        
    	if( isTraceEnabled )
        {
        	log.trace( String.format("Restoring object with handle '%s'", handle.toString() ) );
        }
    	
        PersistentReader reader = new PersistentReader(repository);
        
        Persistent result = null;
        
        // getVersion() is an Integer that may be null. The null check comes first so that
        // comparing with -1 does not throw while unboxing.
        if (handle.getVersion() != null && handle.getVersion() == -1) {
            result = getUnsavedPersistentFromCache(handle.getPath());
        }else if( isTraceEnabled ){
            if( handle.getVersion() == null )
                log.trace("handle version is null");
            else
                log.trace(String.format("Handle version %d does not equal -1", handle.getVersion()));
        }
        // This also falls through to the repository when a -1 handle has no cached latest
        // revision, for example because the cached one is not the newest.
        if( result == null ){
            result = reader.readPersistentForHandle(handle);
        }else if(isTraceEnabled ){
        	log.trace("Persistent restored from cach skipping db check");
        }
        
        if (result != null) {
            result = filterFromCacheOrTrack(result);
        }
        else if( isTraceEnabled )
        {
        	log.trace( String.format( "No result returned from readPersistentForhandle '%s'", handle.toString()));
        }
        
        return result;
    }
    
    /**
     * Get the latest versions of all objects in the path
     * @param partialPath partial path to search for
     * @return a map of the paths found to their latest versions
     */
    public Map<String,Integer> getLatestVersionsForPathLike(String partialPath) {
        PersistentReader reader = new PersistentReader(repository);
        return reader.getLatestVersionsForPathLike(partialPath);
    }

    /**
     * Get all Persistents in the repository whose latest revision has this union of metadata.
     */
    public List<Persistent> getLatestPersistentsWithAllMetadata(RecordMetadataCondition... conditions) {
        return getLatestPersistentsWithAllMetadata(false, conditions);
    }

    /**
     * Get the latests Persistent with a given set of metadata. If there are multiple Persistents with the metadata, there is no guarantee
     * which one will be returned.
     * @param excludeDeleted - whether to throw out deleted Persistents
     * @param conditions
     * @return the Persistent with the given metadata, or null if there isn't one.
     */
    public Persistent getLatestPersistentWithAllMetadata(boolean excludeDeleted, RecordMetadataCondition... conditions)
            throws RuntimeException {
        PersistentReader reader = new PersistentReader(repository);
        Persistent restoredPersistent = reader.getLatestPersistentWithAllMetadata(excludeDeleted, conditions);
        Persistent result = null;

        if (restoredPersistent != null) {
            result = filterFromCacheOrTrack(restoredPersistent);
        }

        return result;
    }

    /**
     * Get all the latest Persistents with the given union of metadata. 
     * @param excludeDeleted - whether to throw out deleted Persistents
     * @param conditions
     */
    public List<Persistent> getLatestPersistentsWithAllMetadata(boolean excludeDeleted,
            RecordMetadataCondition... conditions) {
        List<Persistent> result = new ArrayList<Persistent>();
        PersistentReader reader = new PersistentReader(repository);
        List<Persistent> restoredPersistents = reader.getLatestPersistentsWithAllMetadata(excludeDeleted, conditions);

        for (Persistent persistent : restoredPersistents) {
            result.add(filterFromCacheOrTrack(persistent));
        }

        return result;
    }

    /**
     * Get all the latest Persistents in this path with the given union of metadata.
     */
    public List<Persistent> getLatestPersistentsWithAllMetadataInPath(String path, RecordMetadataCondition... conditions) {
        return getLatestPersistentsWithAllMetadataInPath(path, false, conditions);
    }

    /**
     * Get all the latest Persistents in this path with the given union of metadata.
     * @param excludeDeleted - whether to throw out deleted Persistents
     * @param conditions
     */
    public List<Persistent> getLatestPersistentsWithAllMetadataInPath(String path, boolean excludeDeleted, 
            RecordMetadataCondition... conditions) {
        List<Persistent> result = new ArrayList<Persistent>();
        PersistentReader reader = new PersistentReader(repository);
        List<Persistent> restoredPersistents =
                reader.getLatestPersistentsWithAllMetadataInPath(path, excludeDeleted, conditions);

        for (Persistent persistent : restoredPersistents) {
            result.add(filterFromCacheOrTrack(persistent));
        }

        return result;
    }

    /**
     * Get the latest Persistent in this path with the given union of metadata.
     * If there are multiple with this metadata, there is no guarantee which one will be returned.
     * If you want a complete List, use getLatestPersistentsWithAllMetadataInPath instead.
     * @param path - the path to search within
     * @param excludeDeleted - whether to throw out deleted Persistents
     * @param conditions
     * @return the Persistent with the given metadata or null if there is no such Persistent.
     */
    public Persistent getLatestPersistentWithAllMetadataInPath(String path, boolean excludeDeleted, 
    		RecordMetadataCondition... conditions) {
    	PersistentReader reader = new PersistentReader(repository);
    	Persistent restoredPersistent = reader.getLatestPersistentWithAllMetadataInPath(path, excludeDeleted, conditions);
    	Persistent result = null;

    	if (restoredPersistent != null) {
    		result = filterFromCacheOrTrack(restoredPersistent);
    	}

    	return result;
    }

    /**
     * Get the Persistent with a given union of metadata and a given version.
     * If there are multiple with this, there is no guarantee which one will be returned.
     * @param version the version to restore
     */
    public Persistent getPersistentWithMetadataAndVersion(int version, RecordMetadataCondition... conditions) {
        // Returned as read from the repository. It is neither tracked nor swapped for a cached
        // instance.
        PersistentReader reader = new PersistentReader(repository);
        return reader.getPersistentWithMetadataAndVersion(version, conditions);
    }

    /**
     * Get the Persistent with a given point, a path of children to search, and a
     * given union of metadata and a given version. If there are multiple with
     * this, there is no guarantee which one will be returned.
     * @param version to restore
     * @param path the anchor of the tree of objects which may contain the version to be restored
     */
    public Persistent getPersistentWithMetadataAndVersion(int version, String path,
            RecordMetadataCondition... conditions) {
        PersistentReader reader = new PersistentReader(repository);
        return reader.getPersistentWithMetadataAndVersion(version, path, conditions);
    }

    /**
     * Get the Persistent with a given union of metadata at a given commit.
     * If there are multiple with this, there is no guarantee which one will be returned.
     * @param commit the commit at which to restore state
     */
    public Persistent getPersistentWithMetadataAtCommit(long commit, RecordMetadataCondition... conditions) {
        // Returned as read from the repository, without tracking or cache lookup.
        PersistentReader reader = new PersistentReader(repository);
        return reader.getPersistentWithMetadataAtCommit(commit, conditions);
    }

    /**
     * Gets a persistent at a given point under the given path.
     * @param commit the commit at which to restore state
     * @param path the anchor of the tree of objects which may contain changes to restore
     */
    public Persistent getPersistentWithMetadataAtCommit(long commit, String path,
            RecordMetadataCondition... conditions) {
        PersistentReader reader = new PersistentReader(repository);
        return reader.getPersistentWithMetadataAtCommit(commit, path, conditions);
    }

    /**
     * Get all the Persistents in this path, at all revisions.
     */
    public List<Persistent> getAllPersistentVersionsInPath(String path) {
        // Every revision is returned untracked, so these objects are separate from any cached
        // instances.
        PersistentReader reader = new PersistentReader(repository);
        return reader.getAllPersistentVersionsInPath(path);
    }

    /**
     * Get the state of a persistent for a certain commit from the database. This does not have the ability to read
     * modifications made this session, since this session's objects could be from earlier commits.
     * 
     * @param clazz returned persistent class 
     * @param path The path for which to restore the persistent
     * @param commit The commit with which to look for persistent
     * @return The persistent for the commit. null if it does not exist.
     */
    @Deprecated
    @SuppressWarnings("unchecked")
    public <T extends Persistent> T restoreForCommit(Class<T> clazz, String path, long commit) {
        path = new Handle(path, -1).getPath();
        PersistentReader reader = new PersistentReader(repository);
        T result = reader.readPersistentForCommit(clazz, path, commit);
        
        if (result != null) {
            result = (T)filterFromCacheOrTrack(result);
        }
        
        return result;
    }
    
    
    /**
     * Get all latest Persistents in a path
     * @param clazz returned persistent class
     * @param path the anchor path from which to search for Persistents
     */
    public <T extends Persistent> List<T> restoreAllInPath(Class<T> clazz, String path) {
    	return restoreAllInPath(clazz, path, false);
    }

    /**
     * Get all latest Persistents in a path, including deleted ones.
     * @param clazz returned persistent class
     * @param path the anchor path from which to search for Persistents
     */
    public <T extends Persistent> List<T> restoreAllInPathIncludingDeleted(Class<T> clazz, String path) {
        return restoreAllInPath(clazz, path, true);
    }

    /**
     * Get all latest Persistents in a path.
     * @param clazz returned persistent class
     * @param path the anchor path from which to search for Persistents
     * @param includeDeleted flag for including deleted persistents
     */
    private <T extends Persistent> List<T> restoreAllInPath(Class<T> clazz, String path, boolean includeDeleted) {
        // Repository results are swapped for their tracked instances. Unsaved direct children from
        // the cache that are of the requested class, and not deleted unless includeDeleted is set,
        // are then appended, skipping any whose path the repository already returned.
        path = new Handle(path, -1).getPath();
        PersistentReader reader = new PersistentReader(repository);
        List<T> results = reader.readAllInPath(clazz, path, includeDeleted);
        List<T> finalResult = new ArrayList<T>();
        for (T result : results) {
            result = (T)filterFromCacheOrTrack(result);
            finalResult.add(result);
        }
        List<Persistent> persistentResults = new ArrayList<Persistent>(finalResult);
        
        if (isDebugEnabled) {
            log.debug(String.format("restoreAllInPath resolved %s persistents with class %s in path %s", persistentResults.size(), clazz.getCanonicalName(), path));
        }
        
        Set<Persistent> cacheResults = getUnsavedPersistentsInPathFromCache(path, persistentResults);
        
        for (Persistent cacheResult : cacheResults) {
            if (!clazz.isInstance(cacheResult)
                    || (!includeDeleted && cacheResult.getPersistenceData().isDeleted())) {
                continue;
            }
            finalResult.add((T)cacheResult);
        }
        
        return finalResult;
    }
    
    /**
     * Get all latest Persistents in a like a path
     * @param clazz returned persistent class
     * @param path the anchor path from which to search for Persistents
     * @param includeDeleted flag for including deleted persistents
     */
    public <T extends Persistent> List<T> restoreAllLikePath(Class<T> clazz, String path, boolean includeDeleted) {
        PersistentReader reader = new PersistentReader(repository);
        List<T> results = reader.readAllLikePath(clazz, path, includeDeleted);
        List<T> finalResult = new ArrayList<T>();
        for (T result : results) {
            result = (T)filterFromCacheOrTrack(result);
            finalResult.add(result);
        }
        List<Persistent> persistentResults = new ArrayList<Persistent>(finalResult);

        Set<Persistent> cacheResults = getUnsavedPersistentsInPathFromCache(path, persistentResults);

        for (Persistent cacheResult : cacheResults) {
            finalResult.add((T) cacheResult);
        }
        return finalResult;
    }
    
    /**
     * Get all latest Persistents in a path modified since a given time
     * @param clazz returned persistent class
     * @param path the partial path from which to search for Persistents
     * @param modifiedSince the time since which to look for modifications
     */
    public <T extends Persistent> List<T> restoreAllInPartialPathModifiedSince(Class<T> clazz, String path, Long modifiedSince) {
        path = new Handle(path, -1).getPath();
        PersistentReader reader = new PersistentReader(repository);
        List<T> results = reader.readAllLikePathSinceTime(clazz, path, modifiedSince);
        List<T> finalResult = new ArrayList<T>();
        for (T result : results) {
            result = (T)filterFromCacheOrTrack(result);
            finalResult.add(result);
        }
        List<Persistent> persistentResults = new ArrayList<Persistent>(finalResult);

        Set<Persistent> cacheResults = getUnsavedPersistentsInPathFromCache(path, persistentResults);

        for (Persistent cacheResult : cacheResults) {
            finalResult.add((T) cacheResult);
        }
        return finalResult;
    }
    
    /**
     * Get all latest Persistents in a path
     * @param clazz returned persistent class
     * @param path the anchor path from which to search for Persistents
     * @param commit the commit from which to derive descendents
     */
    public <T extends Persistent> List<T> restoreAllInPathForCommit(Class<T> clazz, String path, Long commit) {
        // Unlike the other path restores, this does not append unsaved persistents from the cache.
        path = new Handle(path, -1).getPath();
        PersistentReader reader = new PersistentReader(repository);
        List<T> results = reader.readAllInPathForCommit(clazz, path, commit);
        List<T> finalResult = new ArrayList<T>();
        for (T result : results) {
            result = (T)filterFromCacheOrTrack(result);
            finalResult.add(result);
        }
        return finalResult;
    }

    /**
     * A cached object with the same handle is always favored over its backend equivalent.
     * Otherwise the object returned by the repository is tracked and returned.
     * 
     * @param target
     */
    private Persistent filterFromCacheOrTrack(Persistent target) {
        // Keeps one instance per handle within the session. A restore returns the already tracked
        // object, which may hold unsaved changes, instead of the fresh repository copy. A miss
        // starts tracking the repository object.
        PersistenceData persistenceData = target.getPersistenceData();
        String path = persistenceData.getPath();

        Handle targetHandle = new Handle(target);
        Persistent cached = handle2trackedPersistents.get(targetHandle);
        
        if (cached == null) {
            if (isTraceEnabled) {
                log.trace("Cache miss for handle: " + targetHandle.toString());
            }
            trackPersistent(target);
            return target;
        }
        
        if (isTraceEnabled) {
            log.trace(String.format("Favoring Persistent with path '%s' found in session cache", path));
        }
        return cached;
    }
    
    /**
     * Returns the cached persistent at the highest version tracked for the path, but only when it
     * is the newest known revision, meaning relativeVersion equals versionCount. With
     * relativeVersion 2 and versionCount 3 it returns null, even though the object is in the
     * cache.
     */
    private Persistent getUnsavedPersistentFromCache(String path) {
        SortedSet<Integer> versions = path2versions.get(path);

        // this would happen if the session had not yet seen anything with the given path.
        if (versions != null) { 
            // last() throws on an empty set. This is safe because saveOrUpdate drops a path's set
            // once it is empty, and trackPersistent always adds a version to a set it stores.
            int version = versions.last();
            Handle handle = new Handle(path, version);
            Persistent cachedResult = handle2trackedPersistents.get(handle);
            
            if (cachedResult != null) {
                int relativeVersion = cachedResult.getPersistenceData().getRelativeVersion();
                int versionCount = cachedResult.getPersistenceData().getVersionCount();
                    
                if (relativeVersion == versionCount) {
                    if (isTraceEnabled) {
                        log.trace(String.format("Found cached result for handle '%s'", handle.toString()));
                    }
                    return cachedResult;
                }
                else if (isTraceEnabled)
                {
                    log.trace(String.format("Relative version '%d' does not equal version count '%d'", relativeVersion, versionCount ) );
                }
            }
            else if (isTraceEnabled) {
                log.trace(String.format("cachedResult was null for Handle '%s'", handle.toString()));
            }
        }
        else if ( isTraceEnabled ) {
            log.trace(String.format("No versions for path '%s' in this Session", path));
        }
        
        return null;
    }
    
    /**
     * Searches the cache for direct children of latestPath
     * And makes sure they only show up once
     * and assumes that the current result list is a complete list of all objects.
     * @param latestPath the pattern to match to find and store unsaved persistents
     * @param currentResult the result list currently to ensure no duplicates present
     */
    private Set<Persistent> getUnsavedPersistentsInPathFromCache(String latestPath, List<Persistent> currentResult) {
        // Finds tracked persistents that are direct children of latestPath and not already in
        // currentResult. Any tracked persistent qualifies, whether it was restored or only saved
        // in this session, and its deleted state is not checked. The path is first passed through
        // Handle so it has the same form as the cached paths.
        latestPath = new Handle(latestPath, -1).getPath();
        Set<String> currentResultPaths = new HashSet<String>();
        for (Persistent p: currentResult) {
            currentResultPaths.add(p.getPersistenceData().getPath());
        }
        Set<Persistent> result = new HashSet<Persistent>();
        
        for (Persistent cached : handle2trackedPersistents.values()) {
            PersistenceData cachedData = cached.getPersistenceData();
            String cachedPath = cachedData.getPath();
            
            if (cachedPath.startsWith(latestPath)) {
                String pathAfterSearch = cachedPath.substring(latestPath.length());

                // A remainder whose only "/" is its first character marks a direct child. With
                // latestPath "/a": "/a/b" leaves "/b" and matches. "/a/b/c" leaves "/b/c" and does
                // not. "/ab" leaves "b" and does not. "/a" itself leaves "" and does not. Matching
                // needs latestPath without a trailing "/": with "/a/", the path "/a/b" leaves "b"
                // and is skipped.
                if (pathAfterSearch.lastIndexOf("/") == 0 && !currentResultPaths.contains(cachedPath)) {
                    result.add(cached);
                }
            }
        }
        
        return result;
    }

    /**
     * Adds the persistent to both indexes. An existing entry with an equal handle is overwritten.
     * A target that is not a Persistent is rejected with a RuntimeException.
     */
    private void trackPersistent(Object target) {
        if (target instanceof Persistent) {
            Persistent persistent = (Persistent)target;
            Handle h = new Handle(persistent);
            SortedSet<Integer> versions = path2versions.get(h.getPath());
    
            if (versions == null) {
                if( isTraceEnabled ){ 
                	log.trace( String.format("Creating new sorted set for first persistent with path '%s'", h.getPath()));
                }
                versions = new TreeSet<Integer>();
                path2versions.put(h.getPath(), versions);
            }
    
            // TreeSet uses natural ordering, so a handle with a null version throws
            // NullPointerException here. In that case nothing is tracked, although the set for a
            // new path has already been stored.
            versions.add(h.getVersion());
            handle2trackedPersistents.put(h, persistent);
            if (isDebugEnabled ){
            	log.debug( String.format("Now tracking persistent with handle '%s'", h.toString()));
            }
        }
        else {
            throw new RuntimeException("Cannot restore a " + target.getClass() + " (" + target + ") because it does not implement Persistent.");
        }
    }
    
    /**
     * Dirty persistents that are not deleted. Together with getDirtyAndDeletedPersistents this
     * splits every dirty tracked persistent by its deleted flag.
     */
    Set<Persistent> getDirtyPersistents() {
        Set<Persistent> result = new HashSet<Persistent>();

        for (Persistent persistent : handle2trackedPersistents.values()) {
            PersistenceData persistenceData = persistent.getPersistenceData();

            if (persistenceData.isDirty() && !persistenceData.isDeleted()) {
                result.add(persistent);
            }
        }

        log.debug("Session " + this + " has " + result.size() + " dirty persistents.");
        return result;
    }
    
    /**
     * Only persistents that are both deleted and dirty. A deleted persistent that is not dirty is
     * left out.
     */
    Set<Persistent> getDirtyAndDeletedPersistents() {
        Set<Persistent> result = new HashSet<Persistent>();
        for (Persistent persistent : handle2trackedPersistents.values()) {
            PersistenceData persistenceData = persistent.getPersistenceData();
            
            if (persistenceData.isDeleted() && persistenceData.isDirty()) {
                result.add(persistent);
            }
        }
        log.debug("Session " + this + " has " + result.size() + " deleted persistents.");
        return result;
    }
    
    public Commit getCommit(long id) {
        PersistentReader reader = new PersistentReader(repository);
        return reader.readCommit(id);
    }
    
    /**
     * Get all commits in which the requested persistent was touched.
     * @param persistent the persistent to find relevant commits
     * @return list of commits
     */
    public <T extends Persistent> List<Commit> getCommitsForPersistent(T persistent) {
        PersistentReader reader = new PersistentReader(repository);
        return reader.readCommitsForPersistent(persistent.getPersistenceData().getPath());
    }
    
    /**
     * Get all commits in which the requested persistent was touched.
     * @param path - the repository path to the persistent
     * @return list of commits
     */
    public List<Commit> getCommitsForPersistent(String path) {
        PersistentReader reader = new PersistentReader(repository);
        return reader.readCommitsForPersistent(path);
    }
    
    /**
     *  Get all commits in which the given path is affected, regardless of exact hit
     *  @param path the path of the persistent or partial path
     *  @return list of commits
     */
    public List<Commit> getCommitsForPath(String path) {
        path = new Handle(path, -1).getPath();
        PersistentReader reader = new PersistentReader(repository);
        return reader.readCommitsForPath(path);
    }

    /**
     * Get Integer versionCount for a given persistent that exists in the repository.
     * @param persistent the persistent to find the version count for
     */
    public <T extends Persistent> Integer getVersionCountForPersistent(T persistent) {
        PersistentReader reader = new PersistentReader(repository);
        return reader.getVersionCountForPersistent(persistent);
    }

    /**
     * For a given persistent and commit that is an ancestor of that persistent,
     * get the Integer version that was set by that commit.
     * @param persistent the persistent to get the version for
     * @param commit the commit to extract the version from
     * @return the version set by that commit
     */ 
    public <T extends Persistent> Integer getVersionForCommit(T persistent,Long commit) {
        PersistentReader reader = new PersistentReader(repository);
        return reader.getVersionForCommit(persistent, commit);
    }

    /**
     * Check whether any persistent exists under the given path.
     * @param path The path under which to check
     * @return True if persistents exists under the given path
     */
    public boolean persistentExistsUnderPath(String path) {
        PersistentReader reader = new PersistentReader(repository);
        return reader.persistentExistsUnderPath(path);
    }
    
    /**
     * Quick check for Persistents existing with trait and/or property of interest in metadata.
     * This is equivalent functionally to retrieving the list.
     * @param conditions A list of conditions to check against
     * @return TRUE if a persistent exists in the given path and given conditions
     */
    public boolean doesPersistentWithMetadataExistInLikePath(String path, RecordMetadataCondition... conditions) {
        PersistentReader reader = new PersistentReader(repository);
        return reader.doesPersistentWithMetadataExistInLikePath(path, conditions);
    }
    
    /**
     * This map is separate from the tracked persistents. saveOrUpdate and the restore methods
     * never update it.
     */
    protected void cacheLatestVersion(String path, Integer latestVer) {
        latestVersionCache.put(path, latestVer);
    }
    
    protected Integer getCachedLatestVersion(String path) {
        return latestVersionCache.get(path);
    }
    
    /**
     * Unbinds the session from its repository. The caches and any current transaction are left as
     * they are.
     */
    public void close() {
        repository.unbindSession();
    }   
}
