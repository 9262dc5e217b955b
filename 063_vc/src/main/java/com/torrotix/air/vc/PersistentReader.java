package com.torrotix.air.vc;

import com.torrotix.air.vc.interceptors.InterceptorRegistry;
import com.torrotix.air.vc.interceptors.ReadInterceptor;
import com.torrotix.air.vc.metadata.RecordMetadataCondition;
import com.torrotix.air.vc.metadata.RecordMetadataCondition.MetadataComparison;
import com.torrotix.air.vc.xml.DocumentBuilderHelper;
import com.torrotix.air.vc.xml.XMLVCHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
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
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads persistent records through the repository's Hibernate session, rebuilds objects from their
 * stored XML and keeps records in the "vcCache" read cache.
 */
public class PersistentReader {
    private static final Logger log = 
        Logger.getLogger(PersistentReader.class);
    
    private Repository repository;
    private Cache readCache;

    /**
     * Constructor.
     * @param repository
     */
    public PersistentReader(Repository repository) {
        this.repository = repository;
        // The cache may be absent, in which case getCache gives null. Every use checks for this,
        // and reads then always go to the database.
        this.readCache = CacheManager.getInstance().getCache("vcCache");
    }

    /**
     * Retrieves the commit with the given ID, or <code>null</code> if no such commit exists.
     * 
     * @param id The ID of the commit to retrieve.
     * @return The Commit with the given ID, or <code>null</code> if no such
     * Commit exists.
     */
    Commit readCommit(long id) {
        Criteria criteria = repository.getTxManager().getSession().createCriteria(Commit.class);
        criteria.add(Restrictions.eq("id", id));
        return (Commit) criteria.uniqueResult();
    }

    List<Commit> readCommitsForPersistent(String path) {
        return readCommitsForPath(path);
    }

    /**
     * ilike with a trailing "%" is a case-insensitive prefix match, so "a/b" also matches "a/bc"
     * and "a/b/x". Distinct ids are projected first because the join yields one row per matching
     * path entry. Each id is then loaded and sorted by Commit's natural order.
     */
    List<Commit> readCommitsForPath(String path) {
        Criteria criteria = repository.getTxManager().getSession().createCriteria(Commit.class);
        criteria.createCriteria("pathEntries")
            .add(Restrictions.ilike("path", path + "%"));

        criteria.setProjection(Projections.distinct(Projections.property("id")));

        List<Long> ids = criteria.list();

        List<Commit> result = new ArrayList<Commit>();
        for (Long id : ids) {
            result.add((Commit) this.repository.getTxManager().getSession().get(Commit.class, id));
        }
        Collections.sort(result);
        return result;
    }

    /**
     * @param <T>
     * @param persistent A persistent.
     * @return The number of stored versions for the path of the given
     * persistent.
     */
    <T extends Persistent> Integer getVersionCountForPersistent(T persistent) {
        PersistenceData persistenceData = persistent.getPersistenceData();
        String path = persistenceData.getPath();
        return getVersionCountForPath(path);
    }

    /**
     * @param path
     * @return The number of versions for the given path.
     */
    Integer getVersionCountForPath(String path) {
        // An exact path match counting every stored version, deleted ones included.
        Criteria criteria =
            repository.getTxManager().getSession().createCriteria(
                PersistentRecord.class);
        criteria.add(Restrictions.eq("path", path));
        criteria.setProjection(Projections.rowCount());
        Long longResult = (Long) criteria.uniqueResult();
        Integer result = longResult.intValue();
        if (result == null) {
            // In case the row count is null for any reason.
            result = 0;
        }
        return result;
    }

    /**
     * @param <T>
     * @param persistent
     * @param commit The commit for which to find the version.
     * @return The version of the given persistent that was current for this commit.
     */
    <T extends Persistent> Integer getVersionForCommit(T persistent, Long commit) {
        PersistenceData persistenceData = persistent.getPersistenceData();
        String path = persistenceData.getPath();
        return getVersionForCommit(commit, path);
    }

    /**
     * @param commit
     * @param path
     * @return The version relevant to the given path and commit.
     */
    Integer getVersionForCommit(Long commit, String path) {
        // For example, versions made at commits 3, 7 and 12 give 2 for commit 10, and 0 for commit
        // 1.
        Criteria criteria =
            repository.getTxManager().getSession().createCriteria(
                PersistentRecord.class);
        criteria.add(Restrictions.eq("path", path));
        criteria.add(Restrictions.le("commit.id", commit));
        // We can simply count the rows because as we go back in time, we always
        // decrease both the count and the version number by 1.
        criteria.setProjection(Projections.rowCount());
        Long longResult = (Long) criteria.uniqueResult();
        Integer result = longResult.intValue();
        if (result == null) {
            // In case the row count is null for any reason.
            result = 0;
        }
        return result;
    }

    /**
     * @return A map containing latest versions by path like the given
     * partial path.
     * @param partialPath
     */
    public Map<String, Integer> getLatestVersionsForPathLike(
            String partialPath) {
        // This is a case-sensitive prefix match on the record path. Index 0 is the path and index
        // 1 the version. If a path repeats, the last row read wins.
        Criteria criteria = repository.getTxManager().getSession().createCriteria(
            LatestVersionEntry.class);
        criteria = criteria.createAlias("record", "r");

        criteria.add(Restrictions.like("r.path", partialPath + "%"));

        criteria.setProjection(Projections.projectionList()
            .add(Property.forName("r.path")) // Index 0
            .add(Property.forName("r.relativeVersion"))); // Index 1

        @SuppressWarnings("unchecked")
        List<Object[]> data = criteria.list();
        Map<String, Integer> result = new HashMap<String, Integer>();
        for (Object[] lockable : data) {
            Integer version = (Integer) lockable[1];
            String path = (String) lockable[0];
            result.put(path, version);
        }
        return result;
    }


    /**
     * Get the latest versions of all persistents with the given conditions.
     * If excludeDeleted is set to true, do not get deleted persistents
     * when versions are looked up.
     * @param excludeDeleted
     * @param conditions
     * @return  a list of all the matching persistents. If none
     * found, then an empty list is returned.
     */
    List<Persistent> getLatestPersistentsWithAllMetadata(boolean excludeDeleted, RecordMetadataCondition ... conditions) {
        // With no conditions the result is always empty.
        Set<LatestVersionEntry> records = getLatestEntrySetForConditions(excludeDeleted, null, conditions);

        List<Persistent> result = new ArrayList<Persistent>();
        for (LatestVersionEntry record : records) {
            result.add(restore(record.getPersistentRecord()));
        }
        return result;
    }


    /**
     * Get the latest versions of all persistents with the given conditions whose paths
     * match the 'path' pattern.
     * @param path
     * @param excludeDeleted
     * @param conditions
     * @return a list of all the matching persistents. If none
     * found, then an empty list is returned.

     */
    List<Persistent> getLatestPersistentsWithAllMetadataInPath(String path, boolean excludeDeleted, RecordMetadataCondition ... conditions) {
        Set<LatestVersionEntry> records = getLatestEntrySetForConditions(excludeDeleted, path, conditions);

        List<Persistent> result = new ArrayList<Persistent>();
        for (LatestVersionEntry record : records) {
            result.add(restore(record.getPersistentRecord()));
        }
        return result;
    }

    /**
     * @param version
     * @param conditions
     * @return null if none found.
     */
    Persistent getPersistentWithMetadataAndVersion(int version, RecordMetadataCondition ... conditions) {
        Persistent result = null;
        PersistentRecord record = getPersistentRecordForConditions(version, null, null, conditions);
        if (record != null) {
            result = restore(record);
        }
        return result;
    }


    /**
     * @param version
     * @param path
     * @param conditions
     * @return null if none found.
     */
    Persistent getPersistentWithMetadataAndVersion(int version, String path, RecordMetadataCondition ... conditions) {
        Persistent result = null;
        PersistentRecord record = getPersistentRecordForConditions(version, null, path, conditions);
        if (record != null) {
            result = restore(record);
        }
        return result;
    }


    /**
     * Returns the persistent recorded at exactly this commit for the given conditions. If none were found, null is returned.
     * @param commit
     *        The commit at which to restore the record
     * @param conditions
     */
    Persistent getPersistentWithMetadataAtCommit(long commit, RecordMetadataCondition... conditions) {
        Persistent result = null;
        // The commit must match exactly, not as an upper bound.
        PersistentRecord record = getPersistentRecordForConditions(null, commit, null, conditions);
        if (record != null) {
            result = restore(record);
        }
        return result;
    }

    /**
     * @param path
     * @return A List of all versions of all Persistents in the given
     * path.
     */
    List<Persistent> getAllPersistentVersionsInPath(String path) {
        List<Persistent> result = new ArrayList<Persistent>();

        org.hibernate.Session session = repository.getTxManager().getSession();
        // Records are restored with skipVersionCount set, so each uses its own version as the
        // count and nothing is cached. This avoids one count query per record.
        Criteria criteria = session.createCriteria(PersistentRecord.class, "record");
        criteria.add(Restrictions.eq("path", path));

        @SuppressWarnings("unchecked")
        List<PersistentRecord> records = criteria.list();
        for (PersistentRecord record : records) {
            result.add(restore(record, true));
        }

        return result;
    }

    /**
     * Returns the latest version of the given persistent.
     * Returns null if the given persistent doesn't exist in the repository.
     * @param <T>
     * @param clazz
     * @param path
     * @return the latest version of the persistent, or null if the given
     * persistent doesn't exist in the repository
     * @see #readPersistentForHandle(Handle)
     */
    <T extends Persistent> T readPersistent(Class<T> clazz, String path) {
        // The row count is used as the latest version number. This relies on versions for a path
        // being numbered 1 through the count.
        Integer version = getVersionCountForPath(path);
        return (T) readPersistentForHandle(new Handle(path, version));
    }

    /**
     * @param <T>
     * @param clazz
     * @param path
     * @param version
     * @return The persistent version with the given version.
     * @see #readPersistentForHandle(Handle)
     */
    <T extends Persistent> T readPersistent(Class<T> clazz, String path, int version) {
        return (T) readPersistentForHandle(new Handle(path, version));
    }

    /**
     * @param <T>
     * @param clazz
     * @param path
     * @param commit
     * @return The persistent version with the given commit.
     * @see #readPersistentForHandle(Handle)
     */
    <T extends Persistent> T readPersistentForCommit(Class<T> clazz, String path, long commit) {
        return (T) readPersistentForHandle(new Handle(path, commit));
    }

    /**
     * Iterate over the {@link ReadInterceptor}s in the {@link com.torrotix.air.vc.interceptors.InterceptorRegistry} and run them on the result.
     * @param result
     */
    @SuppressWarnings("unchecked")
    private <T extends Persistent> void runInterceptors(T result) {
        // Interceptors run in registry order on every restored object.
        List<ReadInterceptor> readInterceptors = InterceptorRegistry.getInstance().getReadInterceptors();
        for (ReadInterceptor interceptor : readInterceptors) {
            interceptor.interceptRead(result);
        }
    }

    /**
     * @param clazz
     * @param path
     * @param includeDeleted
     * @return The latest versions of all persistents in the given path.
     */
    @SuppressWarnings("unchecked")
    <T extends Persistent> List<T> readAllInPath(Class<T> clazz, String path,
        boolean includeDeleted) {
        // The directory must match exactly, not as a prefix, and only latest entries are read.
        List<T> result = new ArrayList<T>();

        Criteria criteria = repository.getTxManager().getSession().createCriteria(LatestVersionEntry.class);
        criteria.createCriteria("record", "pr");
        criteria.add(Restrictions.eq("pr.directory", path));
        if (!includeDeleted) {
            criteria.add(Restrictions.eq("pr.deleted", false));
        }

        String recordPath = null;
        for (Object rawResult : criteria.list()) {
            // A SecurityException skips that record silently, while any other failure aborts the
            // whole read. recordPath is set before restore, so the message names the failing
            // record's path. It names the previous record's path, or null, only when fetching the
            // record itself failed.
            try {
                PersistentRecord record = ((LatestVersionEntry) rawResult).getPersistentRecord();
                recordPath = record.getPath();
                result.add((T) restore(record));
            }
            catch(SecurityException e) {}
            catch(Exception e) {
                RuntimeException re = new RuntimeException(String.format("Exception loading persistent record in path '%s'.", recordPath), e);
                throw re;
            }
        }
        return result;
    }

    /**
     * @param clazz
     * @param path
     * @param includeDeleted
     * @return The latest versions of all persistents whose paths match the given pattern.
     */
    @SuppressWarnings("unchecked")
    <T extends Persistent> List<T> readAllLikePath(Class<T> clazz, String path, boolean includeDeleted) {
        List<T> result = new ArrayList<T>();

        Criteria criteria = repository.getTxManager().getSession().createCriteria(LatestVersionEntry.class);
        criteria.createCriteria("record", "pr");
        // No wildcard is appended, so the caller supplies any "%"; without one this is an exact
        // match.
        criteria.add(Restrictions.like("pr.path", path));
        if (!includeDeleted) {
            criteria.add(Restrictions.eq("pr.deleted", false));
        }

        String recordPath = null;

        List<Object> allObj = criteria.list();
        for (Object rawResult : allObj) {
            try {
                PersistentRecord record = ((LatestVersionEntry) rawResult).getPersistentRecord();
                recordPath = record.getPath();
                result.add((T) restore(record));
            }
            catch(SecurityException e) {}
            catch(Exception e) {
                RuntimeException re = new RuntimeException(
                    String.format("Exception loading persistent record in path '%s'.", recordPath), e);
                throw re;
            }
        }
        return result;
    }

    /**
     * @param clazz
     * @param path
     * @param commit
     * @return The latest version of all persistents in the given path at
     * the given commit.
     */
    @SuppressWarnings("unchecked")
    <T extends Persistent> List<T> readAllInPathForCommit(Class<T> clazz, String path, Long commit) {
        List<T> result = new ArrayList<T>();

        org.hibernate.Session session = repository.getTxManager().getSession();
        // For each path in the directory, this picks the record with the highest commit id at or
        // below the given commit. If that record is deleted the path is dropped rather than
        // falling back to an older version.
        Query query = session.createQuery(
              "select pr from PersistentRecord pr "
            + "where pr.directory = :path "
            + "and pr.commit.id = "
            + "(select max(pr2.commit.id) from PersistentRecord pr2 where pr2.path = pr.path and pr2.commit.id <= :commit)"
            + "and pr.deleted = :false");
        query.setParameter("path", path);
        query.setParameter("commit", commit);
        query.setParameter("false", false);

        List<PersistentRecord> list = query.list();
        for (Object rawResult : list) {
            PersistentRecord record = (PersistentRecord) rawResult;
            result.add((T) restore(record));
        }

        return result;
    }

    /**
     * @param clazz
     * @param partialPath
     * @param time
     * @return The latest version of all persistents in the path since the given time.
     */
    @SuppressWarnings("unchecked")
    <T extends Persistent> List<T> readAllLikePathSinceTime(Class<T> clazz, String partialPath, Long time) {

        List<T> result = new ArrayList<T>();

        // This finds the smallest commit id whose time is strictly after the given time. Every
        // commit with an id at or above it is then treated as later. When no commit qualifies, the
        // result is empty.
        Criteria commitCriteria = repository.getTxManager().getSession().createCriteria(Commit.class)
            .add(Restrictions.gt("time", time))
            .setProjection(Projections.min("id"));

        Object commitCriteriaResult = commitCriteria.uniqueResult();
        if (commitCriteriaResult == null) {
            return new ArrayList<T>();
        }
        else {
            // Going through toString accepts whatever numeric type the min projection returns.
            Long minCommitId = Long.parseLong(commitCriteriaResult.toString());
            return readAllLikePathSinceCommitInclusive(clazz, partialPath, minCommitId);
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Persistent> List<T> readAllLikePathSinceCommitInclusive(Class<T> clazz, String partialPath, Long commit) {
        List<T> result = new ArrayList<T>();

        // Only latest entries are searched, so a path appears only if its newest record was made
        // at or after the commit. Deleted records are not filtered out. The path is matched as a
        // case-sensitive prefix.
        Criteria criteria = repository.getTxManager().getSession().createCriteria(LatestVersionEntry.class, "lve");
        criteria.setProjection(Projections.property("lve.record"));
        criteria.createAlias("record", "r");

        criteria.add(Restrictions.ge("r.commit.id", commit));
        criteria.add(Restrictions.like("r.path", partialPath + "%"));

        List<PersistentRecord> queryResults = criteria.list();

        for (PersistentRecord record : queryResults) {
            result.add((T) restore(record));
        }

        return result;
    }

    /**
     * @param handle
     * @return The persistent record corresponding to the given handle.
     */
    Persistent readPersistentForHandle(Handle handle) {
        // A cache hit skips the database entirely. Otherwise version -1 reads the latest entry,
        // another version reads that exact version, and a commit reads the newest record at or
        // before it.
        PersistentRecord record = attemptRestoreFromCache(handle);
        Persistent result = null;
        if (record == null) {
            String path = handle.getPath();
            int version = 0;
            Integer handleVersion = handle.getVersion();
            Long handleCommit = handle.getCommit();

            if (handleVersion != null) {
                if (handleVersion.intValue() == -1) {
                    record = getPersistentRecordForLatest(path);
                }
                else {
                    version = handle.getVersion();
                    record = getPersistentRecord(path, version);
                }

            }
            else if (handleCommit != null) {
                record = getPersistentRecordForCommit(path, handleCommit);
                if (version == 0) {
                    log.debug("Getting persistent " + path + " for commit "
                            + handleCommit + " matched no version.");
                }
            }
            else {
                throw new IllegalArgumentException("Invalid handle: " + handle);
            }
        }

        if (record != null) {
            result = restore(record);
        }
        return result;
    }

    /**
     * @param paths
     * @param skipVersionCount
     * @return A List of the Persistents with the given paths at their newest versions.
     */
    @SuppressWarnings("unchecked")
    public List<Persistent> readLatestWithPaths(List<String> paths, boolean skipVersionCount) {
        // Records whose path has no latest entry are left out, so the result may be shorter than
        // paths.
        List<PersistentRecord> recordList = getLatestPersistentRecordsWithPaths(paths);

        List<Persistent> results = new ArrayList<Persistent>(recordList.size());
        for (int i = 0; i < recordList.size(); i++) {
            results.add(restore(recordList.get(i), skipVersionCount));
        }
        return results;
    }

    public Persistent restore(PersistentRecord record) {
        return restore(record, false);
    }

    /**
     * @param record
     * @param skipVersionCount
     * @return The persistent represented by the given record.
     */
    public Persistent restore(PersistentRecord record, boolean skipVersionCount) {
        // The record's path, commit, version and deleted flag override whatever the stored XML
        // held. The root element name selects the VCHelper used to rebuild the object.
        String path = record.getPath();
        Integer version = record.getRelativeVersion();
        Integer versionCount = null;

        Persistent result;
        try {
            DocumentBuilder builder;
            builder = DocumentBuilderHelper.getDocumentBuilder();
            String recData = record.getData();
            // Characters that XML forbids are replaced before parsing so stored data containing
            // them can still be read. The text is then encoded as UTF-8 for the parser.
            recData = XMLVCHelper.replaceIllegalXmlChars(recData);
            ByteArrayInputStream stream = new ByteArrayInputStream(recData.getBytes("UTF-8"));
            Document document = builder.parse(stream);
            stream.close();

            // Dig down to find the name of the object we're reading back in.
            String nodeName = null;
            NodeList list = document.getChildNodes();
            // The first element child is the root, which skips any comments or processing
            // instructions before it. With no element, nodeName stays null.
            for (int i = 0; i < list.getLength(); i++) {
                if (list.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    nodeName = list.item(i).getNodeName();
                    break;
                }
            }

            VCHelper<?> helper = repository.getHelperRegistry().getHelper(nodeName);
            result = (Persistent) helper.restore(document);
            if (skipVersionCount) {
                versionCount = version;
            }
            else {
                versionCount = getVersionCountForPath(path);
                // Can only cache the version count if we actually fetched it.
                cache(record, versionCount);
            }
            
            // Override the persistence data with the values from the record.
            PersistenceData persistenceData = result.getPersistenceData();
            persistenceData.setPath(path);
            persistenceData.setCommit(record.getCommit());
            persistenceData.setRelativeVersion(version);
            persistenceData.setVersionCount(versionCount);
            persistenceData.internalSetDeleted(record.isDeleted());
        }
        catch (ParserConfigurationException e) {
            throw new RuntimeException("Error reading from stored XML", e);
        } catch (IOException e) {
            throw new RuntimeException("Error reading from stored XML", e);
        } catch (SAXException e) {
            throw new RuntimeException("Error reading from stored XML", e);
        }

        if (result != null) {
            runInterceptors(result);
        }

        return result;
    }

    /**
     * @param path
     *        The path to check under
     * @return Whether there are any persistents with the exact path given, or under it.
     */
    public boolean persistentExistsUnderPath(String path) {
        boolean result = false;
        Criteria criteria =
            repository.getTxManager().getSession().createCriteria(
                PersistentRecord.class);
        // MatchMode.START is a prefix match, so "a/b" also matches "a/bc". The count includes
        // every version and deleted records.
        criteria.add(Restrictions.like("path", path, MatchMode.START));
        criteria.setProjection(Projections.rowCount());
        Long count = (Long) criteria.uniqueResult();
        if ((count != null)
            && (count > 0)) {
            result = true;
        }
        return result;
    }

    private PersistentRecord getPersistentRecord(String path, Integer version) {
        // uniqueResult throws if more than one record shares the same path and version.
        Criteria criteria = repository.getTxManager().getSession().createCriteria(PersistentRecord.class);
        criteria.add(Restrictions.eq("path", path));
        criteria.add(Restrictions.eq("relativeVersion", version));
        PersistentRecord record = (PersistentRecord) criteria.uniqueResult();
        return record;
    }

    private PersistentRecord getPersistentRecordForCommit(String path, Long commit) {
        // Ordering descending with one result keeps uniqueResult from failing when several records
        // qualify. Deleted records are returned too.
        Criteria criteria =
            repository.getTxManager().getSession().createCriteria(
                PersistentRecord.class);
        criteria.add(Restrictions.eq("path", path));
        criteria.add(Restrictions.le("commit.id", commit));
        criteria.addOrder(Order.desc("commit.id"));
        criteria.setMaxResults(1);
        return (PersistentRecord) criteria.uniqueResult();
    }

    private PersistentRecord getPersistentRecordForLatest(String path) {
        PersistentRecord result = null;
        // Gives null when the path has no latest entry.
        Criteria versionCriteria = repository.getTxManager().getSession().createCriteria(LatestVersionEntry.class);
        versionCriteria.add(Restrictions.eq("path", path));

        LatestVersionEntry versionEntry = (LatestVersionEntry) versionCriteria.uniqueResult();
        if (versionEntry != null) {
            result = versionEntry.getPersistentRecord();
        }
        return result;
    }

    /**
     * @param paths
     * @return The latest PersistentRecords with the given paths. Only records that
     * exist in the repository are returned.
     */
    private List<PersistentRecord> getLatestPersistentRecordsWithPaths(List<String> paths) {
        // Paths are queried in batches of at most 500 to keep each IN list bounded, so 1200 paths
        // take three queries of 500, 500 and 200. The list is copied so the caller's list is
        // untouched. removeAll drops every copy of a batched path, so duplicate paths are queried
        // once. Paths with no latest entry are left out, and the order follows the query results
        // rather than the input.
        List<PersistentRecord> result = new ArrayList<PersistentRecord>();

        List<String> locPaths = new ArrayList<String>(paths);
        while (locPaths.size() > 0) {
            List<String> pathSubList = new ArrayList<String>(locPaths.subList(0, Math.min(locPaths.size(), 500)));
            locPaths.removeAll(pathSubList);

            Criteria versionCriteria = repository.getTxManager().getSession().createCriteria(LatestVersionEntry.class);
            versionCriteria.add(Restrictions.in("path", pathSubList));
            List<LatestVersionEntry> entries = versionCriteria.list();
    
            for (LatestVersionEntry entry : entries) {
                result.add(entry.getPersistentRecord());
            }
        }
        return result;
    }

    /**
     * @param handle
     *      The handle of the record to look up in the read cache.
     * @return The cached record, or <code>null</code> if no record is cached for the handle.
     */
    private PersistentRecord attemptRestoreFromCache(Handle handle) {
        // A latest-version handle is rewritten to a concrete version using the session's cached
        // latest version. It then hits the "path.version" key that cache() stores.
        PersistentRecord result = null;

        if (handle.getVersion() != null && handle.getVersion().intValue() == -1) {
            // Resolve a latest-version handle using the session's cached latest version.
            Integer cachedLatestVersion = repository.getSession().getCachedLatestVersion(handle.getPath());
            if (cachedLatestVersion != null) {
                handle = new Handle(handle.getPath(), cachedLatestVersion);
            }
        }

        if (readCache != null) {
            Element element = readCache.get(handle.toString());
            if (element != null) {
                result = (PersistentRecord) element.getValue();
            }
        }

        return result;
    }

    /**
     * Adds both of the provided Persistent's handles to the read cache.
     * Note that versionCount is the version count immediately following this release.
     * @param p
     * @param versionCount
     *      The version count for the given Persistent's path directly following this release.
     */
    protected void cache(PersistentRecord p, int versionCount) {
        // The record is stored under both "path.version" and "path#commit" keys, taken from
        // Handle.toString, so version-keyed and commit-keyed reads can both hit it.
        if (readCache != null) {
            String path = p.getPath();
            int relativeVersion = p.getRelativeVersion();
            long commit = p.getCommitNumber();

            // Add it so it's readable later by its version.
            Handle handle = new Handle(path, relativeVersion);
            readCache.put(new Element(handle.toString(), p));

            // Also add it so it's readable later by its commit number.
            Handle commitHandle = new Handle(path, commit);
            readCache.put(new Element(commitHandle.toString(), p));

            // If this record is the latest version, we need to register it.
            if (versionCount == relativeVersion) {
                repository.getSession().cacheLatestVersion(path, relativeVersion);
            }
        }
    }

    /**
     * Each condition runs as its own query, and the sets are intersected with retainAll, so all
     * conditions must hold. With no conditions the loop never runs and the result is empty, not
     * everything. A comparison other than EQ, LIKE or ILIKE restricts only by key and generator
     * name. The path is a LIKE pattern with no added wildcard.
     */
    private Set<LatestVersionEntry> getLatestEntrySetForConditions(boolean excludeDeleted, String path, RecordMetadataCondition ... conditions) {
        org.hibernate.Session session = repository.getTxManager().getSession();
        Set<LatestVersionEntry> records = new HashSet<LatestVersionEntry>();

        boolean first = true;
        for (RecordMetadataCondition condition : conditions) {
            Criteria criteria = session.createCriteria(LatestVersionEntry.class, "latestEntry");
            Criteria metadataCriteria = criteria.createCriteria("record.metadataList");

            if (excludeDeleted) {
                criteria.createAlias("record", "record");
                criteria.add(Restrictions.eq("record.deleted", false));
            }

            if (path != null) {
                criteria.add(Restrictions.like("path", path));
            }

            metadataCriteria.add(Restrictions.eq("key", condition.getKey()));
            metadataCriteria.add(Restrictions.eq("metadataGeneratorName", condition.getGeneratorName()));
            if (condition.getComparison() == MetadataComparison.EQ) {
                metadataCriteria.add(Restrictions.eq("value", condition.getValue()));
            }
            else if (condition.getComparison() == MetadataComparison.LIKE) {
                metadataCriteria.add(Restrictions.like("value", condition.getValue()));
            }
            else if (condition.getComparison() == MetadataComparison.ILIKE) {
                metadataCriteria.add(Restrictions.ilike("value", condition.getValue()));
            }

            if (first) {
                @SuppressWarnings("unchecked")
                List<LatestVersionEntry> entries = criteria.list();
                records.addAll(entries);
                first = false;
            }
            else {
                @SuppressWarnings("unchecked")
                List<LatestVersionEntry> entries = criteria.list();
                records.retainAll(entries);
            }
        }

        return records;
    }

    /**
     * Conditions are intersected as in getLatestEntrySetForConditions. Zero surviving records
     * gives null, and more than one throws. The commit must match exactly here, unlike
     * getPersistentRecordForCommit.
     */
    private PersistentRecord getPersistentRecordForConditions(Integer version, Long commit, String path, RecordMetadataCondition ... conditions) {
        PersistentRecord result = null;

        org.hibernate.Session session = repository.getTxManager().getSession();

        boolean first = true;
        Set<PersistentRecord> records = new HashSet<PersistentRecord>();
        for (RecordMetadataCondition condition : conditions) {
            Criteria criteria = session.createCriteria(PersistentRecord.class, "record");
            if (version != null) {
                criteria.add(Restrictions.eq("relativeVersion", version));
            }

            if (commit != null) {
                criteria.add(Restrictions.eq("commit.id", commit));
            }

            if (path != null) {
                criteria.add(Restrictions.like("path", path));
            }

            Criteria metadataCriteria = criteria.createCriteria("record.metadataList");
            metadataCriteria.add(Restrictions.eq("key", condition.getKey()));
            metadataCriteria.add(Restrictions.eq("metadataGeneratorName", condition.getGeneratorName()));
            if (condition.getComparison() == MetadataComparison.EQ) {
                metadataCriteria.add(Restrictions.eq("value", condition.getValue()));
            }
            else if (condition.getComparison() == MetadataComparison.LIKE) {
                metadataCriteria.add(Restrictions.like("value", condition.getValue()));
            }
            else if (condition.getComparison() == MetadataComparison.ILIKE) {
                metadataCriteria.add(Restrictions.ilike("value", condition.getValue()));
            }

            if (first) {
                @SuppressWarnings("unchecked")
                List<PersistentRecord> entries = criteria.list();
                records.addAll(entries);
                first = false;
            }
            else {
                @SuppressWarnings("unchecked")
                List<PersistentRecord> entries = criteria.list();
                records.retainAll(entries);
            }
        }

        // At most one record may match all conditions.
        if (records.size() > 1) {
            throw new RuntimeException("Found multiple persistents when expecting only one.");
        }
        else if (records.size() == 1) {
            result = new ArrayList<PersistentRecord>(records).get(0);
        }

        return result;
    }

}
