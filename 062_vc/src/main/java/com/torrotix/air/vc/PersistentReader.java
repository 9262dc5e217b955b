/*
 * Reads version-controlled records through Hibernate and rebuilds them into Persistent objects by
 * parsing each record's stored XML, with a helper chosen by the XML root element's name. A lookup
 * by handle tries the Ehcache region first, keyed by the handle's string form. On a miss it
 * queries the database, using the latest-version table, an exact relative version, or the newest
 * record at or before a commit. Every restore fills the object's persistence data, caches the
 * record under both its version handle and its commit handle, and may record the path's latest
 * version in the repository session. Batch reads split paths and handles into bounded queries and
 * then run the registered read interceptors on each object.
 */
package com.torrotix.air.vc;

import com.torrotix.air.vc.exceptions.MultiplePersistentsFoundException;
import com.torrotix.air.vc.interceptors.InterceptorRegistry;
import com.torrotix.air.vc.interceptors.ReadInterceptor;
import com.torrotix.air.vc.metadata.RecordMetadataCondition;
import com.torrotix.air.vc.xml.DocumentBuilderHelper;
import com.torrotix.air.vc.xml.XMLVCHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The PersistentReader works with PersistentRecord. It handles all the low-level DB queries
 * required when reading and restoring records.
 *
 */
public class PersistentReader {
    /**
     * Shared by every instance; whether trace is on is sampled once per instance in the
     * constructor.
     */
    private final static Logger log = Logger.getLogger(PersistentReader.class);

    /**
     * Upper bound on how many (path, relativeVersion) pairs are OR-ed together in one criteria
     * query when fetching specific versions in bulk; for example, 450 handles become queries of
     * 200, 200 and 50.
     */
    private static final int ARBITRARY_MAX_DISJUNCTION_SIZE = 200;
    /**
     * Upper bound on the size of an IN list for path queries; for example, 1,234 paths are sent as
     * 500, 500 and 234.
     */
    private static final int MAX_QUERY_SIZE = 500;

    /**
     * Supplies the transaction manager, the helper registry and the repository session that holds
     * the cached latest versions.
     */
    private Repository repository;
    /**
     * The Ehcache region named vcCache, or null when the CacheManager has no cache by that name;
     * every cache read and write checks for null first.
     */
    private Cache readCache;
    /**
     * Captured once, so log level changes made after construction are not seen by this reader's
     * trace guards.
     */
    private boolean isTraceEnabled;
    
    
    public PersistentReader (Repository repository) {
        this.repository = repository;
        // CacheManager.getInstance() returns the process-wide singleton, so every reader shares
        // the same cache region.
        this.readCache = CacheManager.getInstance().getCache("vcCache");
        // Caching this flag avoids a logger lookup on each read path; it is only used to guard the
        // trace messages.
        this.isTraceEnabled = log.isTraceEnabled();
    }
    
    /**
     * Retrieves the session from the transaction manager
     * 
     * @return the Hibernate session
     */
    private org.hibernate.Session getSession() {
        // The session is fetched on every call rather than kept in a field, so each query runs in
        // whatever session the transaction manager currently holds.
        return repository.getTxManager().getSession();
    }
    

    /**
     * Reads a particular commit
     * 
     * @param id the commit ID
     * @return a commit
     */
    @SuppressWarnings("unchecked")
    Commit readCommit(long id) {
        // Exact match on the commit id; uniqueResult yields null when no commit has that id.
        Criteria criteria = getSession().createCriteria(Commit.class);
        criteria.add(Restrictions.eq("id", id));
        
        return (Commit) criteria.uniqueResult();
    }
    
    
    /**
     * Reads all the commits which impacted a path
     * 
     * @param path the path
     * @return a list of commits
     */
    @SuppressWarnings("unchecked")
    List<Commit> readCommitsForPersistent(String path) {
        // Delegates to the prefix search, so commits touching paths that merely start with this
        // path are also returned; for example, "/a" also matches "/ab".
        return readCommitsForPath(path);
    }
    
    /**
     * Reads all the commits which touched a path starting with the given path, ordered by commit ID
     * 
     * @param path the path prefix
     * @return a list of commits
     */
    @SuppressWarnings("unchecked")
    List<Commit> readCommitsForPath(String path) {
        org.hibernate.Session session = getSession();
        // Joins each commit to its path entries; distinct collapses a commit that touched several
        // matching paths into one row, and results come in ascending commit id.
        Query query = session.createQuery(
                "select distinct c from "
                + " Commit c, CommitPathEntry e"
                + " where e.commit = c "
                + " and e.path like :path "
                + " order by c.id");
        
        // MatchMode.START appends the SQL wildcard, so "/docs" is bound as "/docs%".
        query.setParameter("path", MatchMode.START.toMatchString(path));
        return query.list();
    }
    
    
    /**
     * Gets the number of version of a persistent
     * 
     * @param persistent the persistent
     * @return the number of versions
     */
    @SuppressWarnings("unchecked")
    <T extends Persistent> Integer getVersionCountForPersistent(T persistent) {
        // The count is read from the database on every call by way of the persistent's stored
        // path; nothing is cached.
        PersistenceData persistenceData = persistent.getPersistenceData();
        String path = persistenceData.getPath();
        
        return getVersionCountForPath(path);
    }

    
    Integer getVersionCountForPath(String path) {
        // Each saved version is one PersistentRecord row, so counting rows with this exact path
        // gives the number of versions; three saves yield 3.
        Criteria criteria = getSession().createCriteria(PersistentRecord.class);
        
        criteria.add(Restrictions.eq("path", path));
        criteria.setProjection(Projections.rowCount());
        // A rowCount projection comes back from Hibernate as a Long.
        Long longResult = (Long) criteria.uniqueResult();
        
        Integer result = longResult.intValue();
        
        if (result == null) {
            result = Integer.valueOf(0);
        }
        
        return result;
    }

    
    /**
     * Gets the number of versions for each of the given paths, querying in chunks
     * 
     * @param recordPaths the paths
     * @return a map of path to version count
     */
    @SuppressWarnings("unchecked")
    Map<String, Integer> getVersionCountForPaths(Set<String> recordPaths) {
        Map<String, Integer> result = new HashMap<>();
        // Copied into a list so it can be sliced into chunks; the caller's set is not modified.
        java.util.List<String> pathList = new ArrayList<>(recordPaths);
        
        
        // Each pass consumes one chunk from the front until no paths remain.
        while (!pathList.isEmpty()) {
            // With 1,200 paths the chunk sizes are 500, 500 and 200, giving three grouped queries.
            int split = Math.min(pathList.size(), MAX_QUERY_SIZE);
            java.util.List<String> subList = pathList.subList(0, split);
            // The remainder is a view over the copied list; the chunk view taken just before stays
            // valid because the backing list is never structurally changed.
            pathList = pathList.subList(split, pathList.size());

    
            // Grouping by path returns one row per path that has records; paths with no rows are
            // absent from the map, so a lookup for them returns null.
            String queryString = 
                      "select "
                    + "   p.path, count(*) "
                    + " from "
                    + "   PersistentRecord p "
                    + " where "
                    + "   p.path in :path group by p.path";
            
            Query query = getSession().createQuery(queryString);
            query.setParameterList("path", subList);
            
                
            for (Object rawResult : query.list()) {
                Object[] rawResultArray = (Object[]) rawResult;
                String path = (String) rawResultArray[0];
                // count(*) arrives as a Long and is narrowed to int for the map.
                Integer count = ((Long) rawResultArray[1]).intValue();
                result.put(path, count);
            }
        }
        
        
        

        
        return result;
    }
    /**
     * Gets the version number at the point of the commit.
     * 
     * @param persistent the persistent
     * @param commit the commit
     * @return the relative version
     */
    <T extends Persistent> Integer getVersionForCommit(T persistent, Long commit) {
        // Uses the persistent's stored path and delegates to the path-based count below.
        PersistenceData persistenceData = persistent.getPersistenceData();
        String path = persistenceData.getPath();
        
        return getVersionForCommit(commit, path);
    }
    Integer getVersionForCommit(Long commit, String path) {
        // The version at a commit is the number of records for the path saved at or before it;
        // with records at commits 4, 9 and 15, commit 10 gives 2.
        Criteria criteria = getSession().createCriteria(PersistentRecord.class);
        
        criteria.add(Restrictions.eq("path", path));
        criteria.add(Restrictions.le("commit.id", commit));
        criteria.setProjection(Projections.rowCount());
        Long longResult = (Long) criteria.uniqueResult();
        
        Integer result = longResult.intValue();
        
        if (result == null) {
            result = Integer.valueOf(0);
        }
        
        return result;
    }
    
    
    @SuppressWarnings("unchecked")
    public Map<String, Integer> getLatestVersionsForPathLike(String partialPath) {
        // Selects only non-deleted latest entries whose path starts with the given prefix.
        Query q = getSession()
                    .createQuery("select lve.path, lve.relativeVersion from "
                            + "LatestVersionEntry lve where lve.path like :path and lve.deleted = false");
        // The prefix gets a trailing wildcard, so "/x" matches "/x", "/x/y" and "/xy".
        q.setParameter("path", MatchMode.START.toMatchString(partialPath));
        List<Object[]> rows = q.list();
        
        Map<String, Integer> result = new HashMap<String, Integer>();
        
        for (Object[] row : rows) {
            String path = (String) row[0];
            // relativeVersion is read back as an Integer and used unchanged as the map value.
            Integer version = (Integer) row[1];
            
            // Should two rows share a path, the later row overwrites the earlier one in the map.
            result.put(path, version);
        }
        
        return result;
    }

    List<Persistent> getLatestPersistentsWithAllMetadata(
            boolean excludeDeleted, RecordMetadataCondition... conditions) {
        
        // A null path means no path filter; the unconditioned query then binds the match-all
        // pattern.
        List<PersistentRecord> recordList = this.getLatestRecordsForConditions(excludeDeleted, 
                null, conditions);
        
        // Records that fail to restore are logged and left out of the map, so the list can be
        // shorter than the records found.
        return new ArrayList<Persistent>(restore(recordList).values());
    }
    
    /**
     * Gets a PersistentRecord which matches the specified metadata conditions. 
     * Deleted records are skipped when excludeDeleted is true.
     * 
     * @param conditions conditions
     * @return a"matching" record
     */
    Persistent getLatestPersistentWithAllMetadata(boolean excludeDeleted, RecordMetadataCondition... conditions) {
        // With several conditions, a record is kept only when it matches every one of them.
        List<PersistentRecord> recordList = getLatestRecordsForConditions(excludeDeleted, null, conditions);
        
        // More than one match is an error; no match returns null.
        if (recordList.size() > 1) {
            throw new MultiplePersistentsFoundException(
                    "Found multiple persistents when expecting only one.");
        }
        
        Persistent results = null;
        
        if (!recordList.isEmpty()) {
            // false here means a count query runs, so the version count reflects all versions of
            // the path.
            results = restore(recordList.get(0), false);
        }
        
        return results;
    }
    
    
    List<Persistent> getLatestPersistentsWithAllMetadataInPath(
            String path, boolean excludeDeleted, RecordMetadataCondition... conditions) {
        
        // The path is passed through as a LIKE pattern, so the caller supplies any wildcard.
        List<PersistentRecord> recordList = getLatestRecordsForConditions(excludeDeleted, path, conditions);
        
        return new ArrayList<Persistent>(restore(recordList).values());
    }
    
    /**
     * getLatestPersistentWithAllMetadataInPath
     * 
     * @param path the path to search in
     * @param excludeDeleted true to exclude deleted records
     * @param conditions metadata conditions
     */
    Persistent getLatestPersistentWithAllMetadataInPath(String path, 
            boolean excludeDeleted,
            RecordMetadataCondition... conditions) {
        
        // Throws MultiplePersistentsFoundException when the conditions match more than one latest
        // record.
        PersistentRecord record = getLatestRecordForConditions(path, excludeDeleted, conditions);
        if (record == null) {
            return null;
        }
        
        // This overload runs a count query to fill the version count.
        return restore(record);
    }
    
    Persistent getPersistentWithMetadataAndVersion(int version, RecordMetadataCondition...conditions) {
        Persistent result = null;
        // Filters by relative version only, with no commit or path limit, taking the newest commit
        // first.
        PersistentRecord record = getPersistentRecordForConditions(version, null, null, conditions);
        if (record != null) {
            result = restore(record);
        }
        return result;
    }
    
    Persistent getPersistentWithMetadataAndVersion(int version, String path, RecordMetadataCondition...conditions) {
        Persistent result = null;
        // Same as above but also limits the search to records whose path matches the given LIKE
        // pattern.
        PersistentRecord record = getPersistentRecordForConditions(version, null, path, conditions);
        if (record != null) {
            result = restore(record);
        }
        return result;
    }

    Persistent getPersistentWithMetadataAtCommit(long commit, RecordMetadataCondition...conditions) {
        Persistent result = null;
        // Finds the newest matching record at or before the given commit, with no version or path
        // filter.
        PersistentRecord record = getPersistentRecordForConditions(null, commit, null, conditions);
        if (record != null) {
            result = restore(record);
        }
        return result;
    }

    Persistent getPersistentWithMetadataAtCommit(long commit, String path, RecordMetadataCondition...conditions) {
        Persistent result = null;
        // Commit-bounded lookup further limited by the path pattern.
        PersistentRecord record = getPersistentRecordForConditions(null, commit, path, conditions);
        if (record != null) {
            result = restore(record);
        }
        return result;
    }
    
    /**
     * getAllPersistentVersionsInPath
     * 
     * @param path the exact path of the persistent
     * 
     * @return LIST of all versions of the persistent at the given path, newest commit first
     */
    List<Persistent> getAllPersistentVersionsInPath(String path) {
        org.hibernate.Session session = this.getSession();
        // The root alias is named so that the commit association can be aliased and ordered on.
        Criteria criteria = session.createCriteria(PersistentRecord.class, "record");

        criteria.add(Restrictions.eq("path", path));
        // Aliasing the commit association makes commit.id usable in the ordering below.
        criteria.createAlias("commit", "commit");
        criteria.addOrder(Order.desc("commit.id"));
        
        List<PersistentRecord> records = criteria.list();
        
        // Restoring with skipVersionCount set leaves each version count as the record's own
        // relative version, because the batch restore supplies no counts.
        return restoreAsList(records, true);
    }
    
    
    <T extends Persistent> T readPersistent(Class<T> clazz, String path) {
        // The version count is used as the version to read, which selects the newest record when
        // relative versions run from 1 without gaps; an unknown path gives a count of 0.
        Integer version = getVersionCountForPath(path);
        
        return (T) readPersistentForHandle(new Handle(path, version));
    }
    
    /**
     * Reads a particular version of the Persistent
     * 
     * @param clazz the XML clazz type
     * @param path the path to get
     * @param version the version to get
     * @return a Persistent
     */
    <T extends Persistent> T readPersistent(Class<T> clazz, String path, int version) {
        // A version of -1 is treated as "latest" by readPersistentForHandle, and any other value
        // as an exact relative version.
        return (T) readPersistentForHandle(new Handle(path, version));
    }
    

    /**
     * Read a Persistent at the given commit
     * @param path
     * @param commit
     * @return
     */
    <T extends Persistent> T readPersistentForCommit(Class<T> clazz, String path, long commit) {
        // This Handle carries a commit and no version, so the lookup takes the newest record at or
        // before that commit.
        return (T) readPersistentForHandle(new Handle(path, commit));
    }

    @SuppressWarnings("unchecked")
    private <T extends Persistent> void runInterceptors(T result) {
        // Interceptors run in registry order on the finished object, after its persistence data
        // has been set.
        List<ReadInterceptor> readInterceptors = InterceptorRegistry.getInstance().getReadInterceptors();
        for (ReadInterceptor interceptor : readInterceptors) {
            interceptor.interceptRead(result);
        }
    }


    /**
     * Reads a list of Persistents within a path. Returns only the latest.
     * @param clazz XML clazz type
     * @param path the path to scan
     * @param includeDeleted true to inlude deleted
     * @return list of Persistents
     */
    @SuppressWarnings("unchecked")
    <T extends Persistent> List<T> readAllInPath(Class<T> clazz, String path, boolean includeDeleted) {
        // Matches the directory exactly, so entries in subdirectories are not included.
        Criteria criteria = getSession().createCriteria(LatestVersionEntry.class);
        
        criteria.add(Restrictions.eq("directory", path));
        if (!includeDeleted) {
            criteria.add(Restrictions.eq("deleted", false));
        }
        
        // Projects to the PersistentRecord that each latest entry points at, so the query yields
        // records and not entries.
        criteria.setProjection(Projections.property("record"));
        
        return getPersistentResultsFromObjectList(clazz, criteria.list());
    }

    
    /**
     * Reads a list of Persistents based on a pattern
     * @param clazz XML clazz type
     * @param path the partial path
     * @param includeDeleted true to include deleted
     * @return list of Persistents
     */
    @SuppressWarnings({ "unchecked", "unused" })
    <T extends Persistent> List<T> readAllLikePath(Class<T> clazz, String path, boolean includeDeleted) {
        Criteria criteria = getSession().createCriteria(LatestVersionEntry.class);
        
        // The path is used as a raw LIKE pattern; no wildcard is added here, so an exact string
        // matches only that path.
        criteria.add(Restrictions.like("path", path));
        if (!includeDeleted) {
            criteria.add(Restrictions.eq("deleted", false));
        }
        
        criteria.setProjection(Projections.property("record"));
        
        return getPersistentResultsFromObjectList(clazz, criteria.list());
    }

    
    /**
     * Reads the non-deleted Persistents in a directory as they were at a commit
     * @param clazz XML clazz type
     * @param path the directory
     * @param commit the commit
     * @return list of Persistents
     */
    @SuppressWarnings("unchecked")
    <T extends Persistent> List<T> readAllInPathForCommit(Class<T> clazz, String path, Long commit) {
        org.hibernate.Session session = getSession();
        // The correlated subquery picks, for each path in the directory, the newest record at or
        // before the commit; paths whose record at that point is deleted are then dropped.
        Query query = session.createQuery(
                "select pr from PersistentRecord pr where pr.directory = :path "
                + "and pr.commit.id = ("
                + "    select max(pr2.commit.id) "
                + "    from PersistentRecord pr2 "
                + "    where pr2.path = pr.path "
                + "    and pr2.commit.id <= :commit"
                + ") and pr.deleted = :false");
        query.setParameter("path", path);
        query.setParameter("commit", commit);
        // The boolean is bound as a named parameter instead of a literal in the HQL.
        query.setParameter("false", false);
        
        return getPersistentResultsFromObjectList(clazz, query.list());
    }
    

    /**
     * Gets a list of persistents in a path made since a certain time. 
     * Makes NO guarantee that these were modified within the specified time.
     * Those modified after the time and in a particular path are guaranteed to be in the list, 
     * but beware of changes made prior to the specified time, if they're included as well.
     * 
     * @param clazz the XML clazz type
     * @param partialPath the path to read in
     * @param time the time
     * @return the list of Persistents which match
     */
    @SuppressWarnings("unchecked")
    <T extends Persistent> List<T> readAllLikePathSinceTime(Class<T> clazz, String partialPath, Long time) {
        // Finds the smallest commit id whose time is strictly after the given time.
        Criteria commitCriteria = getSession().createCriteria(Commit.class)
                .add(Restrictions.gt("time", time))
                .setProjection(Projections.min("id"));
        
        Object commitCriteriaResult = commitCriteria.uniqueResult();
        
        // No commit after the time means nothing can have changed since, so an empty list is
        // returned without a second query.
        if (commitCriteriaResult == null) {
        	return new ArrayList<T>();
        }
        
        // The type of the min projection is not assumed; it is parsed through its string form into
        // a Long.
        Long minCommitId = Long.parseLong(commitCriteriaResult.toString());
        
        // The found commit is the first commit after the time, so the inclusive search covers
        // exactly the commits made since then.
        return readAllLikePathSinceCommitInclusive(clazz, partialPath, minCommitId);
    }
    
    /**
     * Gets a list of Persistens with the specified parent path made since a certain commit.
     * 
     * @param clazz the Persistent clazz type
     * @param partialPath the path which we'll search under
     * @param commit the commit
     * @return list of persistents
     */
    @SuppressWarnings("unchecked")
    <T extends Persistent> List<T> readAllLikePathSinceCommitInclusive(Class<T> clazz, String partialPath, Long commit) {
        // Reads latest entries, so each path appears at most once with its newest record, even if
        // it changed several times since the commit; no deleted filter is applied here.
        Criteria criteria = getSession().createCriteria(LatestVersionEntry.class);
        
        criteria.add(Restrictions.ge("commit", commit));
        // Restrictions.like with MatchMode.START appends the wildcard, making this a prefix match.
        criteria.add(Restrictions.like("path", partialPath, MatchMode.START));
        
        criteria.setProjection(Projections.property("record"));
        
        List<PersistentRecord> queryResults = criteria.list();
        
        // The values are cast to the caller's type without checking them against clazz.
        return new ArrayList<T>((Collection<T>) restore(queryResults).values());
    }
    
    
    /**
     * Resolves a handle by cache first and by database query only on a miss; the handle is either
     * a version handle or a commit handle.
     */
    Persistent readPersistentForHandle(Handle handle) {
        // For a latest handle whose version the session has cached, this looks up that concrete
        // version in the cache.
        PersistentRecord record = attemptRestoreFromCache(handle);
        
        Persistent result = null;
        
        if (record == null) {
            String path = handle.getPath();
            int version = 0;
            Integer handleVersion = handle.getVersion();
            Long handleCommit = handle.getCommit();
            
            if (handleVersion != null) {
                // -1 is the "latest" sentinel; the record comes from the latest-version table,
                // which is read without a deleted filter.
                if (handleVersion.intValue() == -1) {
                    record = getPersistentRecordForLatest(path);
                }
                else {
                    version = handle.getVersion();
                    // Exact path and relative version match.
                    record = getPersistentRecord(path, version);
                }
            }
            else if (handleCommit != null) {
                // A commit handle resolves to the newest record at or before that commit.
                record = getPersistentRecordForCommit(path, handleCommit);
            }
            else {
                // A handle with neither a version nor a commit cannot be resolved.
                throw new IllegalArgumentException("Invalid handle: " + handle);
            }
        }
        else if (isTraceEnabled) {
            log.trace(String.format("Persistent with handle '%s' was restored from cache", handle.toString()));
        }
        
        if (record != null) {
            // A record found in the cache still goes through the full restore, which reparses the
            // XML, runs a count query and caches it again.
            result = restore(record);
        }
        else if (isTraceEnabled) {
            log.trace(String.format("PersistentRecord found for handle '%s' was not found", handle.toString()));
        }
                
        return result;
    }

    
    public List<Persistent> readLatestWithPaths(List<String> paths, boolean skipVersionCount) {
        // Only non-deleted latest entries are read, so requested paths that are deleted or unknown
        // produce no element.
        List<PersistentRecord> recordList = getLatestPersistentRecordsWithPaths(paths);
        // With skipVersionCount set, each version count falls back to the record's own relative
        // version instead of a counted total.
        return new ArrayList<Persistent>(restore(recordList, skipVersionCount).values());
    }
    
    public Persistent readLatestWithPath(String path, boolean skipVersionCount) {
        PersistentRecord persistentRecord = getLatestPersistentRecordWithPath(path);
        // Null when the path has no non-deleted latest entry.
        if (persistentRecord == null) {
            return null;
        }
        return restore(persistentRecord, skipVersionCount);
    }
    
    public Map<PersistentRecord, Persistent> restore(List<PersistentRecord> records) {
        // Defaults to counting versions, done with one grouped query per 500 paths.
        return restore(records, false);
    }
    
    private List<Persistent> restoreAsList(List<PersistentRecord> records, boolean skipVersionCount) {
        List<Persistent> result = new ArrayList<>();
        // The list follows the input record order because the batch restore returns a
        // LinkedHashMap.
        result.addAll(restore(records, skipVersionCount).values());
        
        return result;
    }
    
    public Map<PersistentRecord, Persistent> restore(List<PersistentRecord> records, boolean skipVersionCount) {
        // Insertion order follows the input list; equal records collapse into one map entry.
        Map<PersistentRecord, Persistent> result = new LinkedHashMap<>();
        // Stays empty when counts are skipped; lookups then return null, which makes the
        // per-record restore fall back to the record's own version.
        Map<String, Integer> versionMap = new HashMap<>();
        
        if (!skipVersionCount) {
            // A set, so a path that occurs in several records is counted only once.
            Set<String> recordPaths = new HashSet<>();
            
            for (PersistentRecord record : records) {
                recordPaths.add(record.getPath());
            }
            
            // One grouped query per chunk replaces a separate count query for each record.
            versionMap = getVersionCountForPaths(recordPaths);
        }
        
        for (PersistentRecord record : records) {
            try {
                // Each record is restored on its own, so one failure does not stop the rest of the
                // batch.
                result.put(record, restore(record, versionMap.get(record.getPath())));
            } catch (SecurityException e) {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("User does not have permission to load persistent record in path: '%s'.", 
                            record.getPath()), e);
                }
            } catch (Exception e) {
                log.error(String.format("Exception loading persistent record in path: '%s'.", 
                        record.getPath()), e);
            }
        }

        return result;
    }
    
    public Persistent restore(PersistentRecord record, boolean skipVersionCount) {
        Integer versionCount;

        if (skipVersionCount) {
            // Because the count then equals the record's version, the restore treats the record as
            // latest and stores that version in the session's latest-version cache.
            versionCount = record.getRelativeVersion();
        }
        else {
            // Costs one count query per call.
            versionCount = getVersionCountForPath(record.getPath());
        }
        
        return restore(record, versionCount);
    }
    
    /**
     * Retrieves the data for this persistent
     */
    private Persistent restore(PersistentRecord record, Integer versionCount) {
        String path = record.getPath();
        // The record's relative version is the version this object represents; the count passed in
        // may be larger.
        Integer version = record.getRelativeVersion();
        Persistent result = null;
        
        try {
            // Parsing goes through DocumentBuilderHelper instead of a factory created here.
            DocumentBuilder builder = DocumentBuilderHelper.getDocumentBuilder();
            
            // Restore old data
            String recData = record.getData();
            // The stored text passes through XMLVCHelper before parsing and is then encoded as
            // UTF-8 bytes for the parser.
            recData = XMLVCHelper.replaceIllegalXmlChars(recData);
            ByteArrayInputStream stream = new ByteArrayInputStream(recData.getBytes("UTF-8"));
            Document document = builder.parse(stream);
            stream.close();

            String nodeName = null;
            // The first element child of the document is its root; comments and processing
            // instructions before it are skipped, and its name selects the helper.
            NodeList list = document.getChildNodes();
            for (int i = 0; i < list.getLength(); i++) {
                if (list.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    nodeName = list.item(i).getNodeName();
                    break;
                }
            }
            
            // The helper registered for the root element name rebuilds the object from the whole
            // document.
            VCHelper<?> helper = repository.getHelperRegistry().getHelper(nodeName);
            result = (Persistent) helper.restore(document);
            if (result == null) {
                // A null result is turned into an exception, which the batch restore catches and
                // logs.
                throw new NullPointerException(String.format(
                        "Restoring PersistentRecord '%s' produced a null Persistent", record));
            }
            
            // A null or negative count (a miss in the version map, or a cache hit restored without
            // a count) falls back to the record's own version and is cached as not latest.
            if (versionCount == null || versionCount.intValue() < 0) {
                
                // No usable version count; fall back to the record's own version
                versionCount = version;
                
                this.cache(record, false);
            }
            else {
                // For example, a record with version 3 and a count of 3 is cached as latest; with
                // a count of 5 it is not.
                boolean latest = versionCount.equals(version);
                
                // Let's cache it
                this.cache(record, latest);
            }
            
            
            // The persistence data is always overwritten from the record, whatever the XML itself
            // contained.
            PersistenceData persistenceData = result.getPersistenceData();
            persistenceData.setPath(path);
            persistenceData.setCommit(record.getCommitNumber());
            persistenceData.setRelativeVersion(version);
            persistenceData.setVersionCount(versionCount);
            // The deleted flag is copied from the record so that deleted versions restore as
            // deleted.
            persistenceData.internalSetDeleted(record.isDeleted());
        }
        catch (ParserConfigurationException e) {
            // Each checked parsing exception is wrapped in an unchecked one with the same message.
            throw new RuntimeException("Error reading from stored XML", e);
        }
        catch (IOException e) {
            throw new RuntimeException("Error reading from stored XML", e);
        }
        catch (SAXException e) {
            throw new RuntimeException("Error reading from stored XML", e);
        }
        
        // Interceptors run outside the try block, so their exceptions propagate unwrapped.
        runInterceptors(result);
        return result;
    }
    
    public Persistent restore(PersistentRecord record) {
        // Runs a count query first, so the restored object reports the path's full version count.
        return restore(record, getVersionCountForPath(record.getPath()));
    }

    
    /**
     * Determines whether or not a persistent exists in the specified 
     * path. 
     * @param path the path
     * @return true if there's a persistent 
     */
    public boolean persistentExistsUnderPath(String path) {
        Criteria criteria = this.getSession().createCriteria(LatestVersionEntry.class);
        // A prefix match on latest entries, counting only non-deleted ones.
        criteria.add(Restrictions.like("path", path, MatchMode.START));
        criteria.add(Restrictions.eq("deleted", false));
        // Projects one small column and caps the result at one row, so uniqueResult does not fail
        // when many entries match.
        criteria.setProjection(Projections.property("deleted"));
        criteria.setMaxResults(1);
        return criteria.uniqueResult() != null;
    }
    
    /**
     * Determines if there is a persistent with the provided metadata in a path.
     * 
     * @param path
     * @param conditions
     * @return
     */
    public boolean doesPersistentWithMetadataExistInLikePath(String path, RecordMetadataCondition...conditions) {
        // Passing true excludes deleted records, so only live matches count.
        List<PersistentRecord> existingObjects = this.getLatestRecordsForConditions(true, path, conditions);
        
        return existingObjects != null && existingObjects.size() > 0;
    }
    
    /**
     * Gets a PersistentRecord with a particular path and version
     * 
     * @param path the path
     * @param version the version
     * @return the PersistentRecord
     */
    private PersistentRecord getPersistentRecord(String path, Integer version) {
        // Hibernate's uniqueResult throws if the same path and version occur in more than one row.
        Criteria criteria = getSession().createCriteria(PersistentRecord.class);
        criteria.add(Restrictions.eq("path", path));
        criteria.add(Restrictions.eq("relativeVersion", version));
        
        PersistentRecord result = (PersistentRecord) criteria.uniqueResult();

        if (result == null && isTraceEnabled) {
            log.trace(String.format(
                    "No Persistent record found in vc_persistent_record found with path '%s' and version '%d'", path, version));
        }

        return result;
    }
    
    /**
     * Reads a PersistentRecord at a particular commit
     * 
     * @param path the path
     * @param commit the commit ID
     * @return a PersistentRecord
     */
    private PersistentRecord getPersistentRecordForCommit(String path, Long commit) {
        // The newest record at or before the commit wins; with records at commits 3, 8 and 12,
        // commit 10 returns the one at 8.
        Criteria criteria = getSession().createCriteria(PersistentRecord.class);
        
        criteria.add(Restrictions.eq("path", path));
        criteria.add(Restrictions.le("commit.id", commit));
        criteria.addOrder(Order.desc("commit.id"));
        // Capping at one row lets uniqueResult return that newest record.
        criteria.setMaxResults(1);
        
        PersistentRecord record = (PersistentRecord) criteria.uniqueResult();
        
        if (record == null && isTraceEnabled) {
            log.trace(String.format("No persistent with path '%s' and commit '%d' found", path, commit));
        }
        
        return record;
    }
    
    
    private PersistentRecord getPersistentRecordForLatest(String path) {
        PersistentRecord result = null;
        
        if (isTraceEnabled) {
            log.trace(String.format("Restoring Persistent from LatestVersionEntry with path '%s'", path));
        }
        
        // This lookup by exact path does not filter deleted entries, unlike
        // getLatestPersistentRecordWithPath.
        Criteria versionCriteria = getSession().createCriteria(LatestVersionEntry.class);
        versionCriteria.add(Restrictions.eq("path", path));
        LatestVersionEntry versionEntry = (LatestVersionEntry) versionCriteria.uniqueResult();
        
        if (versionEntry != null) {
            // The entry's linked record is returned as it stands; its relative version comes from
            // the record.
            result = versionEntry.getPersistentRecord();
        }
        else if (isTraceEnabled) {
            log.trace(String.format("No Persistent found in LatestVersionEntry with path '%s'", path));
        }
        
        return result;
    }
    
    @SuppressWarnings("unchecked")
    public Map<Handle, Persistent> getPersistentMapForHandles(List<Handle> handles, boolean skipVersionCount) {
        // Latest handles that missed the cache, collected for one chunked path query.
        List<String> latestPaths = new ArrayList<>();
        // Exact-version handles that missed the cache, collected for the OR-chunked queries.
        List<Handle> specificVersionHandles = new ArrayList<>();
        Map<Handle, Persistent> result = new HashMap<>();
        
        
        // Spin out the latest version handles and specific version handles
        // Put each Persistent into the return map
        for (Handle handle : handles) {
            // Cache hits are restored without a count query and are not marked as latest.
            PersistentRecord r = this.attemptRestoreFromCache(handle);
            
            if (r != null) {
                // Cache hits get a null count, so their version count becomes their own relative
                // version.
                result.put(handle, this.restore(r, (Integer) null));
            }
            else if (handle.getVersion() == null) {
                Persistent p = this.readPersistentForHandle(handle);
                if (p != null) {
                    result.put(handle, p);
                }
            }
            else if (handle.getVersion() == -1) {
                // Only the path is kept; the result key is rebuilt from the restored object's
                // path.
                latestPaths.add(handle.getPath());
            }
            else {
                specificVersionHandles.add(handle);
            }
        }
        
        
        // grab the paths from the database
        List<Persistent> latestPersistents = this.readLatestWithPaths(latestPaths, skipVersionCount);
        
        // Chunk the remaining handles in order to avoid generating queries
        // with massive OR disjunctions ( or exceeding the in parameter limit)
        int specificHandleCount = specificVersionHandles.size();
        List<PersistentRecord> specificPersistentRecords  = new ArrayList<>(specificVersionHandles.size());
        while (specificVersionHandles.size() > 0) {
            // At most ARBITRARY_MAX_DISJUNCTION_SIZE handles per query; the rest stay in a view
            // for the next pass.
            int split = Math.min(specificVersionHandles.size(), ARBITRARY_MAX_DISJUNCTION_SIZE);
            List<Handle> handleSubList = specificVersionHandles.subList(0, split);
            specificVersionHandles = specificVersionHandles.subList(split, specificVersionHandles.size());
            
            // Each chunk becomes a single OR query; records not found for a handle are simply
            // absent.
            specificPersistentRecords.addAll(getRecordsFromSublist(handleSubList));
            
        }
        
        
        if (log.isDebugEnabled()) {
            log.debug(String.format("Restored %d records from a list of %d paths", 
                            latestPersistents.size(), latestPaths.size()));
            log.debug(String.format("Restored %d records from a list of %d handles", 
                    specificPersistentRecords.size(), specificHandleCount));
        }

        // Put each persistent from its handle into the result.
        for (Persistent p : latestPersistents) {
            // The key is rebuilt from the restored object's path with version -1, matching the
            // form of the latest handle that was requested.
            result.put(new Handle(p.getPersistenceData().getPath(), -1), p);
        }

        // Now we restore the persistents
        Collection<Persistent> specificPersistents = this.restore(specificPersistentRecords, skipVersionCount).values();

        
        // Put each persistent from its handle into the result.
        for (Persistent p : specificPersistents) {
            // The key is built from the restored object itself, not taken from the requested
            // handle.
            result.put(new Handle(p), p);
        }
        
        return result;
    }
    
    
    private List<PersistentRecord> getRecordsFromSublist(List<Handle> handleSubList) {
        Criteria criteria = getSession().createCriteria(PersistentRecord.class);


        Disjunction disjunction = Restrictions.disjunction();
        for (Handle h : handleSubList) {    
            String path = h.getPath();
            // Unboxing is safe here because the caller sends only handles with a non-null version.
            int relativeVersion = h.getVersion();
            if (relativeVersion == -1) {
                // Latest handles are resolved elsewhere, so -1 here means the caller mixed up its
                // handles.
                throw new IllegalArgumentException("Relative version must be a positive #");
            }
            
            // Builds (path = a and relativeVersion = 1) or (path = b and relativeVersion = 4) and
            // so on, one term per handle.
            disjunction.add(
                    Restrictions.and(
                    Restrictions.eq("path", path), 
                    Restrictions.eq("relativeVersion", relativeVersion)));
        }
        criteria.add(disjunction);
        
        return criteria.list();
    }
    
    private PersistentRecord getLatestPersistentRecordWithPath(String path) {
        // Exact path and non-deleted only; when more than one row comes back, the first is used.
        String queryString = 
                "select lve.record " 
                + "from LatestVersionEntry lve where " 
                + "   lve.deleted = false " 
                + "   and lve.path = :path";

        Query query = getSession().createQuery(queryString);
        query.setParameter("path", path);

        List<PersistentRecord> results = query.list();
        if (results.isEmpty()) {
            return null;
        }
        // Null is returned above when the list is empty, so this always has a row to return.
        return results.get(0);
    }
    
    private List<PersistentRecord> getLatestPersistentRecordsWithPaths(List<String> paths) {
        List<PersistentRecord> result = new ArrayList<>();
        
        // The parameter is reassigned to views of itself, so the caller's list is never modified.
        while (paths.size() > 0) {
            int split = Math.min(paths.size(), MAX_QUERY_SIZE);
            // Copied out of the view so that the bound parameter list does not depend on the
            // backing list.
            List<String> pathSubList = new ArrayList<>(paths.subList(0, split));
            paths = paths.subList(split, paths.size());
            String queryString = 
                    "select lve.record " 
                    + "from LatestVersionEntry lve where " 
                    + "   lve.deleted = false " 
                    + "   and lve.path in :paths";

            Query query = getSession().createQuery(queryString);
            query.setParameterList("paths", pathSubList);
            
            // Paths with no non-deleted latest entry add nothing, so the result can be shorter
            // than the input.
            result.addAll(query.list());
        }
        
        return result;
    }
    
    private PersistentRecord attemptRestoreFromCache(Handle handle) {
        PersistentRecord result = null;
        
        // Only latest handles are rewritten; version and commit handles are looked up in the cache
        // as given.
        if ((handle.getVersion() != null) && (handle.getVersion().intValue() == -1)) {
            // Convert the handle to an integer version handle
            Integer cachedLatestVersion = repository.getSession().getCachedLatestVersion(handle.getPath());
            if (cachedLatestVersion != null) {
                if (isTraceEnabled) {
                    log.trace(String.format("Found cachedLatestVersion for path '%s'", handle.getPath()));
                }
                // For example, "/a" with a cached latest version of 7 becomes the version handle
                // for "/a", 7, which is the key cache() wrote.
                handle = new Handle(handle.getPath(), cachedLatestVersion);
            }
            else {
                if (isTraceEnabled) {
                    log.trace(String.format("No cached latest version for persistent with path '%s'", handle.getPath()));
                }
            }
        }
        else if (isTraceEnabled) {
            if (handle.getVersion() == null) {
                log.trace(String.format("Failed to restore persistent with handle '%s' from cache as version is null", handle.toString()));
            }
            else {
                log.trace(String.format("Failed to restore persistent with handle '%s' from cache as version is not -1", handle.toString()));
            }
        }
        
        if (readCache != null) {
            // The handle's string form is the key; cache() writes entries under the same form.
            Element element = readCache.get(handle.toString());
            if (element != null) {
                // Entries hold PersistentRecord values, as written by cache().
                result = (PersistentRecord) element.getValue();
            }
            else if (isTraceEnabled) {
                log.trace(String.format("Nothing returned from readCache for handle '%s'", handle.toString()));
            }
        }
        else if (isTraceEnabled) {
            log.trace("readCache is null");
        }
                
        return result;
    }
    
    
    /**
     * Places it in cache under both its version handle and its commit handle
     * @param p the PersistentRecord
     */
    protected void cache(PersistentRecord p, boolean latestVersion) {
        // Does nothing but trace when no cache region was found at construction.
        if (readCache != null) {
            String path = p.getPath();
            int relativeVersion = p.getRelativeVersion();
            long commit = p.getCommitNumber();
                
            Handle handle = new Handle(path, relativeVersion);
            // The version key lets later version and latest handles hit the cache.
            readCache.put(new Element(handle.toString(), p));
                
            handle = new Handle(path, commit);
            // The commit key lets an exact-commit handle hit the cache; a commit handle for a
            // later commit produces a different key and does not.
            readCache.put(new Element(handle.toString(), p));
                

            // Only restores judged latest update the session, so latest handles can later be
            // served from the cache.
            if (latestVersion) {
                if (isTraceEnabled) {
                    log.trace(String.format("Caching new latest version '%d' of persist with path '%s'",
                            relativeVersion, path));
                }
                    
                repository.getSession().cacheLatestVersion(path, relativeVersion);
            }
        }
        else if (isTraceEnabled) {
            log.trace("readCache is null");
        }
    }
    
    private List<PersistentRecord> getLatestRecordsForConditions(boolean excludeDeleted, String path, RecordMetadataCondition... conditions) {
        org.hibernate.Session session = this.getSession();
        
        // A set removes duplicate records and supports intersecting the results of several
        // condition queries.
        Set<PersistentRecord> records = new HashSet<>();
        
        // To handle the case of no metadata
        if (conditions == null || conditions.length == 0) {
            // Without conditions, every latest record whose entry path matches the pattern is
            // returned.
            String queryString = 
                    "select r " 
                    + "from LatestVersionEntry as l " 
                    + " inner join l.record as r " 
                    + " left outer join r.commit "
                    + "where l.path like :path";
    
            Map<String, String> paramMap = new LinkedHashMap<>();
            
            // A null path becomes the match-all pattern, so every latest entry qualifies.
            paramMap.put("path", path != null ? path : "%");
            
            if (excludeDeleted) {
                queryString += " and r.deleted=:deleted";
                // Every parameter in this method is bound with setString, so the deleted flag is
                // compared with the string N.
                paramMap.put("deleted", "N");
            }
            
            
            Query query = session.createQuery(queryString);
            
            for (String key : paramMap.keySet()) {
                query.setString(key, paramMap.get(key));
            }
            
            records.addAll(query.list());
        }
        else {
            boolean first = true;
            
            // One query per condition; the results are intersected, so only records that satisfy
            // all conditions remain.
            for (RecordMetadataCondition condition : conditions) {
                String queryString = 
                        "select r " 
                        + "from LatestVersionEntry as l " 
                        + " inner join l.record as r " 
                        + " left outer join r.commit "
                        + " inner join r.metadataList m where ";
    
                // Insertion order keeps parameter binding in the same order as the clauses were
                // appended.
                Map<String, String> paramMap = new LinkedHashMap<>();
                
                queryString += " m.key = :key ";
                paramMap.put("key", condition.getKey());
                
                queryString +=  " and m.metadataGeneratorName = :metadataGeneratorName ";
                paramMap.put("metadataGeneratorName", condition.getGeneratorName());
                
                if (excludeDeleted) {
                    queryString += " and r.deleted=:deleted ";
                    paramMap.put("deleted", "N");
                }
                
                if (path != null) {
                    queryString += " and l.path like :path ";
                    // The path is used as given as a LIKE pattern, without an appended wildcard.
                    paramMap.put("path", path);
                }
                
                // The comparison picks the operator for the value test; any other comparison adds
                // no value test at all.
                if (condition.getComparison() == RecordMetadataCondition.MetadataComparison.EQ) {
                    queryString += " and m.value = :value";
                    paramMap.put("value", condition.getValue());
                }
                else if (condition.getComparison() == RecordMetadataCondition.MetadataComparison.LIKE) {
                    queryString += " and m.value like :value";
                    paramMap.put("value", condition.getValue());
                }
                else if (condition.getComparison() == RecordMetadataCondition.MetadataComparison.ILIKE) {
                    queryString += " and m.value ilike :value";
                    paramMap.put("value", condition.getValue());
                }
                
                
                Query query = session.createQuery(queryString);
                
                for (String key : paramMap.keySet()) {
                    query.setString(key, paramMap.get(key));
                }
                
                
                if (first) {
                    // The first condition seeds the set; for example, condition A matching {r1,
                    // r2} and B matching {r2, r3} leaves {r2}.
                    records.addAll(query.list());
                    first = false;
                }
                else {
                    // Once the set is empty it stays empty, though the remaining condition queries
                    // still run.
                    records.retainAll(query.list());
                }
            }
        }
        
        // The order of the returned list comes from a HashSet and is not defined.
        return new ArrayList<PersistentRecord>(records);
    }
    
    
    private PersistentRecord getLatestRecordForConditions(String path, boolean excludeDeleted, RecordMetadataCondition... conditions) {
        List<PersistentRecord> records = getLatestRecordsForConditions(excludeDeleted, path, conditions);
        
        if (records.isEmpty()) {
            return null;
        }
        
        // More than one latest match is reported with the path and flag in the message.
        if (records.size() > 1) {
            throw new MultiplePersistentsFoundException(
                    "Found multiple PersistentRecords:\npath: %s\nexcludeDeleted: %s", path, 
                            Boolean.toString(excludeDeleted));
        }
        
        return records.get(0);
    }

    /**
     * Version, commit and path are each optional filters; null skips that filter.
     */
    private PersistentRecord getPersistentRecordForConditions(Integer version, Long commit, String path, 
            RecordMetadataCondition...conditions) {
        PersistentRecord result = null;
        org.hibernate.Session session = getSession();
        
        Set<PersistentRecord> records = new HashSet<>();

        // With no conditions, a single criteria query returns the newest matching record.
        if (conditions.length < 1) {
            // no metadata conditions; filter by version, commit and path only
            Criteria criteria = session.createCriteria(PersistentRecord.class, "record");
            
            
            if (version != null) {
                criteria.add(Restrictions.eq("relativeVersion", version));
            }
            
            if (commit != null) {
                criteria.add(Restrictions.le("commit.id", commit));
            }
            
            if (path != null) {
                // The path is a LIKE pattern, so a value without wildcards matches only that exact
                // path.
                criteria.add(Restrictions.like("path", path));
            }
            
            criteria.addOrder(Order.desc("commit.id"));
            // Newest commit first and capped at one row, so at most one record is taken.
            criteria.setMaxResults(1);
            
            records.addAll(criteria.list());
        } else {
            boolean first = true;
            for (RecordMetadataCondition condition : conditions) {
                Criteria criteria = session.createCriteria(PersistentRecord.class, "record");
                
                if (version != null) {
                    criteria.add(Restrictions.eq("relativeVersion", version));
                }
                
                if (commit != null) {
                    criteria.add(Restrictions.le("commit.id", commit));
                }
                
                if (path != null) {
                    criteria.add(Restrictions.like("path", path));
                }
                
                criteria.addOrder(Order.desc("commit.id"));
                criteria.setMaxResults(1);
                
                
                // The subcriteria joins the record's metadata entries, and the key, generator and
                // value tests apply to the joined entry.
                Criteria metadataCriteria = criteria.createCriteria("record.metadataList");

                metadataCriteria.add(Restrictions.eq("key", condition.getKey()));
                metadataCriteria.add(Restrictions.eq("metadataGeneratorName", condition.getGeneratorName()));
                
                if (condition.getComparison() == RecordMetadataCondition.MetadataComparison.EQ) {
                    metadataCriteria.add(Restrictions.eq("value", condition.getValue()));
                }
                else if (condition.getComparison() == RecordMetadataCondition.MetadataComparison.LIKE) {
                    metadataCriteria.add(Restrictions.like("value", condition.getValue()));
                }
                else if (condition.getComparison() == RecordMetadataCondition.MetadataComparison.ILIKE) {
                    metadataCriteria.add(Restrictions.ilike("value", condition.getValue()));
                }
                
                // Each condition query returns at most one record, its newest match, so a record
                // survives only when every condition's newest match is that same record.
                if (first) {
                    records.addAll(criteria.list());
                    first = false;
                } else {
                    records.retainAll(criteria.list());
                }
            }
        }

        if (records.size() > 1) {
            throw new MultiplePersistentsFoundException(
                    "Found multiple persistents when expecting only one.");
        }

        // The set holds exactly one record here, which is copied out to a list to read it.
        if (records.size() == 1) {
            result = new ArrayList<>(records).get(0);
        }

        return result;

    }

    /**
     * Each raw row must be a PersistentRecord; the cast fails for any other row type.
     */
    private <T extends Persistent> List<T> getPersistentResultsFromObjectList(Class<T> clazz, List<Object> rawObjects) {
        List<PersistentRecord> records = new ArrayList<>();
        
        for (Object rawResult : rawObjects) {
            PersistentRecord record = (PersistentRecord) rawResult;
            records.add(record);
        }
        
        @SuppressWarnings("unchecked")
        Map<PersistentRecord, Persistent> restoredVersions = this.restore(records);
        
        // The values are cast to the caller's element type without checking them against clazz.
        return new ArrayList<T>((Collection<T>) restoredVersions.values());
    }

}
