/*
 * Reads versioned persistents back from a Hibernate-backed store. Each stored record holds an XML
 * document, and restore parses it, picks a helper by the root element name, fills in path, commit,
 * version and deleted state, and runs the read interceptors. Lookups go either through
 * LatestVersionEntry rows (the newest record per path) or straight against PersistentRecord rows
 * filtered by path, relative version, commit or metadata conditions. An Ehcache region keyed by
 * handle strings, plus the repository session's latest-version map, lets handle reads skip the
 * database; restore fills both and attemptRestoreFromCache reads them. When built with a session
 * that has a positive maximum size, bulk queries are capped and their results checked against the
 * room left in that session.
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

public class PersistentReader {
	
	private static final Logger log = Logger.getLogger(PersistentReader.class);
	/**
	 * Most handles placed in one OR-of-(path and version) query by getPersistentMapForHandles;
	 * longer handle lists run as several queries of at most this many.
	 */
	private static final int ARBITRARY_MAX_DISJUNCTION_SIZE = 200;
	/**
	 * Most paths bound into one IN list by getVersionCountForPaths and
	 * getLatestPersistentRecordsWithPaths; for example 1,200 paths run as queries of 500, 500 and
	 * 200.
	 */
	private static final int MAX_QUERY_SIZE = 500;
	
	private Repository repository;
	/**
	 * Ehcache region named "vcCache"; getCache yields null when no such cache is configured, and
	 * every use below checks for null, which turns read caching off.
	 */
	private Cache readCache;
	/**
	 * Captured once at construction, so a log level changed later does not change this reader's
	 * trace output.
	 */
	private boolean isTraceEnabled;
    /**
     * Only set by the two-argument constructor; while it is null,
     * getMaxResultsSettingForSessionSizeLimit returns 0 and no result caps or size checks apply.
     */
    private Session vcSession;

	/**
	 * Leaves vcSession null, so reads through this instance are never limited by session size.
	 */
	public PersistentReader(Repository repository) {
		this.repository = repository;
		this.readCache = CacheManager.getInstance().getCache("vcCache");
		this.isTraceEnabled = log.isTraceEnabled();
	}

    /**
     * With this session, bulk reads are capped at the room left in it plus one, and results that
     * reach that cap make the session fail.
     */
    public PersistentReader(Repository repository, Session vcSession) {
        this.repository = repository;
        this.vcSession = vcSession;
        this.readCache = CacheManager.getInstance().getCache("vcCache");
        this.isTraceEnabled = log.isTraceEnabled();
    }

	/**
	 * Fetched from the repository's transaction manager on each call rather than held, so every
	 * query runs in whichever Hibernate session is current at that moment.
	 */
	private org.hibernate.Session getSession() {
		return repository.getTxManager().getSession();
	}
	
	/**
	 * Returns null when no commit has this id.
	 */
	Commit readCommit(long id) {
		Criteria criteria = getSession().createCriteria(Commit.class);
		criteria.add(Restrictions.eq("id", id));
		
		return (Commit) criteria.uniqueResult();
	}

	List<Commit> readCommitsForPersistent(String path) {
		return readCommitsForPath(path);
	}
	
	List<Commit> readCommitsForPath(String path) {
		org.hibernate.Session session = getSession();
		Query query = session.createQuery(
				"select distinct c from "
				+ " Commit c, CommitPathEntry e"
				+ " where "
				+ " e.commit = c "
				+ " and e.path like :path "
				+ " order by c.id");
		
		// MatchMode.START appends "%", so this is a prefix match: "a/b" matches "a/b/x" but also
		// "a/bc". Distinct keeps a commit that touched several matching entries once, and results
		// ascend by id.
		query.setParameter("path", MatchMode.START.toMatchString(path));

		List<Commit> result = query.list();
		
		return result;
	}
	 
	<T extends Persistent> Integer getVersionCountForPersistent(T persistent) {
		PersistenceData persistenceData = persistent.getPersistenceData();
		String path = persistenceData.getPath();
        return getVersionCountForPath(path);
	}

    /**
     * The version count of a path is the relativeVersion on its LatestVersionEntry; a path with no
     * entry yields 0, so it reads as not yet stored.
     */
    public Integer getVersionCountForPath(String path) {
        // Look it up in the latest_version_entry table
        Criteria crit = getSession().createCriteria(LatestVersionEntry.class);
        crit.add(Restrictions.eq("path", path));
        crit.setProjection(Projections.property("relativeVersion"));
        
        Integer version = (Integer) crit.uniqueResult();

        if (version == null) {
            // Didn't find it, assume it is new
            version = 0;
        }
        return version;
    }

	/**
	 * Unlike getVersionCountForPath, paths without a LatestVersionEntry are absent from the map
	 * rather than mapped to 0; restore(List, boolean) then gets null for them and falls back to
	 * the record's own version.
	 */
	Map<String, Integer> getVersionCountForPaths(Set<String> recordPaths) {
		Map<String, Integer> result = new HashMap<String, Integer>();
        List<String> pathList = new ArrayList<String>(recordPaths);
        
        while (!pathList.isEmpty() ) {
		    int split = Math.min(pathList.size(), MAX_QUERY_SIZE);

	        List<String> subList = pathList.subList(0, split);
	        // The remainder becomes a view over the copied list, so the caller's set is never
	        // touched; the loop ends once the view is empty.
	        pathList = pathList.subList(split, pathList.size());
		    
            String queryString =  
					    "select lve.path, lve.relativeVersion "
					  + "from   LatestVersionEntry lve "
					  + "where    lve.path in :path";

            Query query = getSession().createQuery(queryString);
            query.setParameterList("path", subList);
	 
	        for (Object rawResult : query.list()) {
	            Object[] rawResultArray = (Object[])rawResult;
	            String path = (String) rawResultArray[0];
	            Integer count = (Integer) rawResultArray[1];
	            result.put(path, count);
	        }
        }

		return result;
	}

	<T extends Persistent> Integer getVersionForCommit(T persistent, Long commit) {
		PersistenceData persistenceData = persistent.getPersistenceData();
		String path = persistenceData.getPath();
        return getVersionForCommit(commit, path);
	}

    /**
     * Counts the path's records whose commit id is at most the given one; with records at commits
     * 3, 7 and 12, commit 10 gives 2 and commit 2 gives 0.
     */
    Integer getVersionForCommit(Long commit, String path) {
        Criteria criteria = getSession().createCriteria(PersistentRecord.class);
        criteria.add(Restrictions.eq("path", path));
        criteria.add(Restrictions.le("commit.id", commit));
        criteria.setProjection(Projections.rowCount());
        return ((Number) criteria.uniqueResult()).intValue();
    }
	
	public Map<String, Integer> getLatestVersionsForPathLike(String partialPath) {
		return getLatestVersionsForPathLike(partialPath, true);
	}	
	
	/**
	 * Prefix match as in readCommitsForPath; maps each matching path to its latest relative
	 * version, with deleted entries left out unless excludeDeleted is false.
	 */
	public Map<String, Integer> getLatestVersionsForPathLike(String partialPath, boolean excludeDeleted) {
		String queryString = "select lve.path, lve.relativeVersion"
				+ " from LatestVersionEntry lve"
				+ " where lve.path like :path";
		// exclude delete records
		if (excludeDeleted) { 
			queryString += " and lve.deleted = false"; 
		}
		

		Query q = getSession().createQuery(queryString);
		q.setParameter("path", MatchMode.START.toMatchString(partialPath));
		List<Object[]> rows = q.list();

		Map<String, Integer> result = new HashMap<String, Integer>();
		for (Object[] row : rows) {
			String path = (String) row[0];
			Integer version = (Integer) row[1];
			result.put(path, version);
		}
		return result;
	}

    /**
     * Matches across all paths; the list follows restore's map order, and records that fail to
     * restore are dropped instead of thrown.
     */
    List<Persistent> getLatestPersistentsWithAllMetadata(boolean excludeDeleted, RecordMetadataCondition... conditions) {
        List<PersistentRecord> recordList = getLatestRecordsForConditions(excludeDeleted, null, conditions);
        
        return new ArrayList<Persistent>(restore(recordList).values());
    }
    
	/**
	 * Searches every path, so more than one match anywhere throws, and no match gives null.
	 * restore(record, false) looks up the version count so the cache can tell whether the record
	 * is the latest.
	 */
	Persistent getLatestPersistentWithAllMetadata(
	        boolean excludeDeleted, RecordMetadataCondition... conditions) {
        List<PersistentRecord> recordList = getLatestRecordsForConditions(excludeDeleted, null, conditions);
        
        if (recordList.size() > 1) {
            throw new MultiplePersistentsFoundException(
                    "Found multiple persistents when expecting only one.");
        }
        
        Persistent results = null;
        if (!recordList.isEmpty()) {
            results = restore(recordList.get(0), false);
        }
        
        return results;
    }

    List<Persistent> getLatestPersistentsWithAllMetadataInPath(
            String path, boolean excludeDeleted, RecordMetadataCondition... conditions) {
        List<PersistentRecord> recordList = getLatestRecordsForConditions(excludeDeleted, path, conditions);

        return new ArrayList<Persistent>(restore(recordList).values());
    }
    
	/**
	 * getLatestRecordForConditions throws when more than one record matches and returns null when
	 * none does.
	 */
	Persistent getLatestPersistentWithAllMetadataInPath(
	        String path, boolean excludeDeleted, RecordMetadataCondition... conditions) {
		PersistentRecord record = getLatestRecordForConditions(path, excludeDeleted, conditions);
		if (record == null) {
			return null;
		}
		
        return restore(record);
	}

	/**
	 * See getPersistentRecordForConditions for how the version and each condition combine into at
	 * most one record.
	 */
	Persistent getPersistentWithMetadataAndVersion(int version, RecordMetadataCondition... conditions) {
        Persistent result = null;

        PersistentRecord record = getPersistentRecordForConditions(version, null, null, conditions);
        
        if (record != null) {
            result = restore(record);
        }
        
        return result;
    }

    Persistent getPersistentWithMetadataAndVersion(
            int version, String path, RecordMetadataCondition... conditions) {
        Persistent result = null;

        PersistentRecord record = getPersistentRecordForConditions(version, null, path, conditions);
        
        if (record != null) {
            result = restore(record);
        }
        
        return result;
    }

    /**
     * Finds the newest record at or before the commit that meets the conditions, searching all
     * paths.
     */
    Persistent getPersistentWithMetadataAtCommit(long commit, RecordMetadataCondition... conditions) {
        Persistent result = null;

        PersistentRecord record = getPersistentRecordForConditions(null, commit, null, conditions);
        
        if (record != null) {
            result = restore(record);
        }
        
        return result;
    }
    
    /**
     * The path is used as a LIKE pattern, so any wildcards in it take effect.
     */
    Persistent getPersistentWithMetadataAtCommit(
            long commit, String path, RecordMetadataCondition... conditions) {
        Persistent result = null;

        PersistentRecord record = getPersistentRecordForConditions(null, commit, path, conditions);
        
        if (record != null) {
            result = restore(record);
        }
        
        return result;
    }
    
	
    /**
     * Every version of one exact path, newest commit first. createAlias joins the commit as an
     * inner join, so records without a commit are left out. Restoring with skipVersionCount true
     * makes each persistent report its own relative version as its count, and none is cached as
     * latest.
     */
    List<Persistent> getAllPersistentVersionsInPath(String path) {
        org.hibernate.Session session = getSession();
        Criteria criteria = session.createCriteria(PersistentRecord.class, "record");
        criteria.add(Restrictions.eq("path", path));
        criteria.createAlias("commit", "commit"); // inner join
        criteria.addOrder(Order.desc("commit.id"));
        applyMaxResultsSettingForSessionSizeLimit(criteria);

        List<PersistentRecord> records = criteria.list();
        checkSessionSizeLimit(records);
        
        return restoreAsList(records, true);
    }

    <T extends Persistent> T readPersistent(Class<T> clazz, String path) {
        // With no LatestVersionEntry this is 0, so the handle asks for version 0. The clazz
        // argument only fixes T; the cast is unchecked.
        Integer version = getVersionCountForPath(path);
        return (T) readPersistentForHandle(new Handle(path, version));
    }

	<T extends Persistent> T readPersistent(Class<T> clazz, String path, int version) {
       	return (T) readPersistentForHandle(new Handle(path, Integer.valueOf(version)));
    }

	<T extends Persistent> T readPersistentForCommit(Class<T> clazz, String path, long commit) {
       	// A commit handle resolves to the path's newest record at or before this commit.
       	return (T) readPersistentForHandle(new Handle(path, Long.valueOf(commit)));
    }

    /**
     * Runs every registered read interceptor, in registry order, on the restored persistent.
     * restore calls this after the persistence data is set, so interceptors already see path,
     * commit and versions.
     */
    private <T extends Persistent> void runInterceptors(T result) {
       	List<ReadInterceptor> readInterceptors = InterceptorRegistry.getInstance().getReadInterceptors();
       	for (ReadInterceptor interceptor : readInterceptors) {
       		interceptor.interceptRead(result);
       	}
    }

    <T extends Persistent> List<T> readAllInPath(Class<T> clazz, String path, boolean includeDeleted) {
        // Current entries whose directory equals the path exactly (no pattern), with deleted ones
        // kept only when asked for; the records they point at are then restored.
        Criteria criteria = getSession().createCriteria(LatestVersionEntry.class);
        criteria.add(Restrictions.eq("directory", path));
        if (!includeDeleted) {
        	criteria.add(Restrictions.eq("deleted", false));
        }
        criteria.setProjection(Projections.property("record"));
        applyMaxResultsSettingForSessionSizeLimit(criteria);

        List<Object> list = criteria.list();
        checkSessionSizeLimit(list);
        
        return getPersistentResultsFromObjectList(clazz, list);
    }

    <T extends Persistent> List<T> readAllLikePath(Class<T> clazz, String path, boolean includeDeleted) {
        Criteria criteria = getSession().createCriteria(LatestVersionEntry.class);
        // The path goes to LIKE as given, so the caller supplies any wildcards.
        criteria.add(Restrictions.like("path", path));
        if (!includeDeleted) {
            criteria.add(Restrictions.eq("deleted", false));
        }
        criteria.setProjection(Projections.property("record"));
        return getPersistentResultsFromObjectList(clazz, criteria.list());
    }

    <T extends Persistent> List<T> readAllInPathForCommit(Class<T> clazz, String path, Long commit) {
        /*
         * The idea is to select all the PersistentRecords that belong to path and have the highest number commit
         * less or equal to the one we pass in.
         */
        
        org.hibernate.Session session = getSession();
        
        // The correlated subquery keeps pr only if its commit is the highest one at or below
        // :commit for the same path. Example: a path with records at commits 2, 5 and 9 and commit
        // 6 yields the record at 5; if that record is deleted the path yields nothing, not the
        // record at 2.
        Query query = session.createQuery(
            "select pr " +
            "from PersistentRecord pr " +
            "where pr.directory = :path " +
            "and pr.commit.id = (" +
            "    select max(pr2.commit.id) " +
            "    from PersistentRecord pr2 " +
            "    where pr2.path = pr.path " +
            "    and pr2.commit.id <= :commit) " +
            "and pr.deleted = :false");
  
        query.setParameter("path", path);
        query.setParameter("commit", commit);
        query.setParameter("false", false);
        applyMaxResultsSettingForSessionSizeLimit(query);
        
        List<Object> list = query.list();
        checkSessionSizeLimit(list);
        
        return getPersistentResultsFromObjectList(clazz, list);
    }

    <T extends Persistent> List<T> readAllLikePathSinceTime(Class<T> clazz, String partialPath, Long time) {
        // Smallest commit id whose time is strictly after the given time; min over no rows gives
        // null, handled next.
        Criteria commitCriteria = getSession().createCriteria(Commit.class)
                  .add( Restrictions.gt("time", time))
                  .setProjection( Projections.min("id"));
        
        Object commitCriteriaResult = commitCriteria.uniqueResult();

        if (commitCriteriaResult == null) {
            return new ArrayList<T>();
        }
        
        // Parsing the string form accepts whatever numeric type the min projection returns.
        Long minCommitId = Long.parseLong(commitCriteriaResult.toString());
        
        return readAllLikePathSinceCommitInclusive(clazz, partialPath, minCommitId);
    }
    
    <T extends Persistent> List<T> readAllLikePathSinceCommitInclusive(Class<T> clazz, String partialPath, Long commit) {
        // Returns one record per path whose latest entry's commit is at or after the given one,
        // deleted entries included; partialPath is matched as a prefix. Paths changed in that
        // range but changed again later still appear, through their newer latest record.
        Criteria criteria = getSession().createCriteria(LatestVersionEntry.class);

        criteria.add( Restrictions.ge("commit", commit));
        criteria.add( Restrictions.like("path", partialPath, MatchMode.START));
        criteria.setProjection(Projections.property("record"));
        applyMaxResultsSettingForSessionSizeLimit(criteria);

        List<PersistentRecord> queryResults = criteria.list();
        checkSessionSizeLimit(queryResults);

        // The double cast through Collection<?> hands the restored values out as T without any
        // check; a mismatch only shows when the caller uses an element.
        return new ArrayList<T>((Collection<T>) (Collection<?>) restore(queryResults).values());
    }
    
	/**
	 * Resolution order is the read cache first, then the database by the handle's kind. Version -1
	 * means latest and goes through LatestVersionEntry, which also returns deleted records; any
	 * other version is an exact path-and-version match; a handle with only a commit takes the
	 * newest record at or before it; a handle with neither throws IllegalArgumentException. No
	 * record gives null.
	 */
	Persistent readPersistentForHandle(Handle handle) {
		
		PersistentRecord record = attemptRestoreFromCache(handle);
		Persistent result = null;
		
		if (record == null) {
			String path = handle.getPath();
			
			// Start with version 0
			int version = 0;
			
			Integer handleVersion = handle.getVersion(); 
			Long handleCommit = handle.getCommit();
			
			if (handleVersion != null) {
				// -1 is the latest-version marker, the same value attemptRestoreFromCache and
				// getPersistentMapForHandles test.
				if (handleVersion == -1) {
					record = getPersistentRecordForLatest(path);
				} else {
					version = (handle.getVersion()).intValue();
					// This may be null
					record = getPersistentRecord(path, version);
				}
			} else if (handleCommit != null) {
				record = getPersistentRecordForCommit(path, handleCommit);
			} else {
				throw new IllegalArgumentException("Invalid handle: " + handle);
			}
			
		} else if (this.isTraceEnabled) {
			log.trace(String.format("Persistent with handle '%s' was restored from cache",  
					handle.toString()));
		}
		
		if (record != null) {
			// A cache hit also goes through restore(record), which queries the version count
			// again, so even a cached read costs one query.
			result = restore(record);
		} else {
			if (this.isTraceEnabled) {
				log.trace(String.format("PersistentRecord found for handle '%s' was not found",  
						handle.toString()));
			}
		}
		
		return result;
	}
	
	/**
	 * Deleted and unknown paths are missing from the result, and the list is not keyed by path, so
	 * callers match entries through each persistent's persistence data.
	 */
	public List<Persistent> readLatestWithPaths(List<String> paths, boolean skipVersionCount) {
		List<PersistentRecord> recordList = getLatestPersistentRecordsWithPaths(paths);
		
        return new ArrayList<Persistent>(restore(recordList, skipVersionCount).values());
	}

	/**
	 * Null when the path is unknown or its latest entry is deleted.
	 */
	public Persistent readLatestWithPath(String path, boolean skipVersionCount) {
		PersistentRecord persistentRecord = getLatestPersistentRecordWithPath(path);
		if (persistentRecord == null) {
			return null;
		}
		return restore(persistentRecord, skipVersionCount);
	}

	public Map<PersistentRecord, Persistent> restore(List<PersistentRecord> records) {
	    return restore(records, false);
	}
	
    private List<Persistent> restoreAsList(List<PersistentRecord> records, boolean skipVersionCount) {
        List<Persistent> result = new ArrayList<Persistent>();
        result.addAll(restore(records, skipVersionCount).values());
        return result;
    }
	
    /**
     * Version counts for all records come from one batched call instead of a query per record.
     * Records that throw SecurityException are logged at debug, any other exception at error, and
     * in both cases they are left out, so the map can be shorter than the list. The LinkedHashMap
     * keeps input order.
     */
    public Map<PersistentRecord, Persistent> restore(List<PersistentRecord> records, boolean skipVersionCount) {
	    Map<PersistentRecord, Persistent> result = new LinkedHashMap<PersistentRecord, Persistent>();
	    Map<String, Integer> versionMap = new HashMap<String, Integer>();
	    
	    // If the version count is not needed, don't bother querying for all of them
	    if (!skipVersionCount) {
		    Set<String> recordPaths = new HashSet<String>();
		    
		    for (PersistentRecord record : records) {
		        recordPaths.add(record.getPath());
		    }
		    versionMap = getVersionCountForPaths(recordPaths);
	    }
        
        for (PersistentRecord record : records) {
        	try {
	            // versionMap.get is null when skipVersionCount is true or the path had no latest
	            // entry; restore(record, Integer) then uses the record's own version.
	            result.put(record, restore(record, versionMap.get(record.getPath())));
        	}
        	catch (SecurityException e) {
        		if (log.isDebugEnabled()) {
        			log.debug(String.format("User does not have permission to load persistent record in path: '%s'.", record.getPath()), e);
        		}
        	}
        	catch (Exception e) {
        		log.error(String.format("Exception loading persistent record in path: '%s'.", record.getPath()), e);
        	}
            
        }
        
        return result;
    }
	
	/**
	 * Convenience method to allow restoring a single Persistent. 
	 * 
	 * @param record The PersistentRecord to be unmarshalled.
	 * @param skipVersionCount Don't look up the version count; use the record's own version instead.
	 * @return In memory Java object representing the PersistentRecord coming in
	 */
    public Persistent restore(PersistentRecord record, boolean skipVersionCount) {
	    Integer versionCount = null;
	    
	    if (skipVersionCount) {
	        versionCount = record.getRelativeVersion();
	    }
	    else { // actually go get the version count.
	        versionCount = getVersionCountForPath(record.getPath());
	    }
	    
	    return restore(record, versionCount);
	}
	
    /**
     * Parses the record's XML, lets the helper chosen by the document's first element build the
     * persistent, caches the record, sets the persistence data, runs interceptors and evicts the
     * record. Parse failures surface as RuntimeException and a null from the helper as
     * NullPointerException; none of these are caught here.
     */
    private Persistent restore(PersistentRecord record, Integer versionCount) {
        String path = record.getPath();
        Integer version = record.getRelativeVersion();
        Persistent result = null;
        
        try {
            DocumentBuilder builder = DocumentBuilderHelper.getDocumentBuilder();
            String recData = record.getData();
            recData = XMLVCHelper.replaceIllegalXmlChars(recData);
            
            ByteArrayInputStream stream = new ByteArrayInputStream(recData.getBytes("UTF-8"));
            Document document = builder.parse(stream);
            stream.close();
            
            String nodeName = null;
            NodeList list = document.getChildNodes();
            
            // Only element nodes count, so comments or processing instructions ahead of the root
            // are skipped; the first element found names the helper.
            for (int i = 0; i < list.getLength(); i++) {
                if (list.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    nodeName = list.item(i).getNodeName();
                    break;
                }
            }

            VCHelper<?> helper = repository.getHelperRegistry().getHelper(nodeName);
            result = (Persistent) helper.restore(document);
            
            if (result == null) {
                throw new NullPointerException(String.format("Restoring PersistentRecord '%s' " +
                        "produced a null Persistent", record));
            }
            
            // Cache the record, and if this is the latest version, cache that
            if (versionCount != null && versionCount >= 0) {
                boolean latest = versionCount.equals(version);
                cache(record, latest);
            }
            else { // if version is not known we won't be able to check if this is the latest
                   // simply set the version count to the record's version 
                versionCount = version;
                cache(record, false);
            }

            // Set the persistence data
            PersistenceData persistenceData = result.getPersistenceData();
            persistenceData.setPath(path);
            persistenceData.setCommit(record.getCommit());
            persistenceData.setRelativeVersion(version);
            persistenceData.setVersionCount(versionCount);
            persistenceData.internalSetDeleted(record.isDeleted());
        }
        catch (ParserConfigurationException e) {
            throw new RuntimeException("Error reading from stored XML", e);
        }
        catch (IOException e) {
            throw new RuntimeException("Error reading from stored XML", e);
        }
        catch (SAXException e) {
            throw new RuntimeException("Error reading from stored XML", e);
        }
        
        runInterceptors(result);

        // Evicting detaches the record from the Hibernate session, so the session no longer tracks
        // it; the same instance stays in the read cache and is handed out again on cache hits.
        getSession().evict(record);
        
        return result;
    }

    /**
     * Convenience method to allow restoring a single Persistent. This is more expensive as it has
     * to recalculate the version count.
     * 
     * @param record The PersistentRecord to be unmarshalled.
     * @return In memory Java object representing the PersistentRecord coming in
     */
    public Persistent restore(PersistentRecord record) {
        Integer versionCount = getVersionCountForPath(record.getPath());
        return restore(record, versionCount);
    }

    /**
     * True when at least one non-deleted latest entry has a path starting with the given one. The
     * projected column is false on every matching row, which is not null, so a null from
     * uniqueResult means no rows at all.
     */
    public boolean persistentExistsUnderPath(String path) {
    	Criteria criteria = getSession().createCriteria(LatestVersionEntry.class);
    	
    	criteria.add(Restrictions.like("path", path, MatchMode.START));
    	criteria.add(Restrictions.eq("deleted", false));
    	criteria.setProjection(Projections.property("deleted"));
    	criteria.setMaxResults(1);

    	// Returns null if there are no persistents in path
    	
    	return criteria.uniqueResult() != null;
	}

	public boolean doesPersistentWithMetadataExistInLikePath(
	        String path, RecordMetadataCondition... conditions) {
        // Deleted records are always excluded here, and the path goes to LIKE unchanged.
        List<PersistentRecord> existingObjects = getLatestRecordsForConditions(true, path, conditions);
    	
    	return existingObjects != null && existingObjects.size() > 0;
    }
	
    /**
     * Looks up the record with the given path and relative version.
     * @return the PersistentRecord from the database.  Will return NULL if no record
     * for path and version exists. 
     */
	private PersistentRecord getPersistentRecord(String path, Integer version) {
		Criteria criteria = getSession().createCriteria(PersistentRecord.class);
        criteria.add(Restrictions.eq("path", path));
        criteria.add(Restrictions.eq("relativeVersion", version));

        // Hibernate's uniqueResult throws if more than one row matches, so path and version must
        // identify at most one record.
        PersistentRecord result = (PersistentRecord) criteria.uniqueResult();
        
        if (result == null) {
        	if (this.isTraceEnabled) {
        		log.trace(String.format("No Persistent record found in vc_persistent_record found with "
        				+ "path '%s' and version '%d'", 
        				path, version));
        	}
        }
		return result;
    }

	/**
	 * Newest record of the path at or before the commit: filter commit.id <= commit, sort
	 * descending, take one. With records at commits 3, 7 and 12, commit 10 returns the record at 7
	 * and commit 2 returns null.
	 */
	private PersistentRecord getPersistentRecordForCommit(String path, Long commit) {
        Criteria criteria = getSession().createCriteria(PersistentRecord.class);
        criteria.add(Restrictions.eq("path", path));
        criteria.add(Restrictions.le("commit.id", commit));
        criteria.addOrder(Order.desc("commit.id"));
        criteria.setMaxResults(1);

        PersistentRecord record = (PersistentRecord) criteria.uniqueResult();
        
        if (record == null && this.isTraceEnabled) {
        	log.trace(String.format("No persistent with path '%s' and commit '%d' found",
        			path, commit)); 
        }
        
        return record;
    }

    /**
     * Unlike getLatestPersistentRecordWithPath there is no deleted filter, so a deleted latest
     * record is still returned.
     */
    private PersistentRecord getPersistentRecordForLatest(String path) {
        PersistentRecord result = null;
        
        if (this.isTraceEnabled) {
        	log.trace(String.format("Restoring Persistent from LatestVersionEntry with path '%s'", 
                path));
        }
        
        // Look up the latest version entry for the path
        Criteria versionCriteria = getSession().createCriteria(LatestVersionEntry.class);
        versionCriteria.add(Restrictions.eq("path", path));
        // uniqueResult throws if several entries share the path.
        LatestVersionEntry versionEntry = (LatestVersionEntry) versionCriteria.uniqueResult();
        if (versionEntry != null) {
            result = versionEntry.getPersistentRecord();
        }
        else if (this.isTraceEnabled) {
        	log.trace(String.format("No Persistent found in LatestVersionEntry with path '%s'", 
        			path));
        }
		return result;
    }

    /**
     * Handles are split four ways: cache hits are restored at once without a version count;
     * commit-only handles are read one by one through readPersistentForHandle; latest (-1) handles
     * become paths read in one batched call; specific versions are read in batches of
     * ARBITRARY_MAX_DISJUNCTION_SIZE. Handles with no record, or whose record fails to restore,
     * are absent from the map.
     */
    public Map<Handle, Persistent> getPersistentMapForHandles(List<Handle> handles, boolean skipVersionCount) {
		// Get all versions of persistents
		List<String> latestPaths = new ArrayList<String>();
		List<Handle> specificVersionHandles = new ArrayList<Handle>();
        Map<Handle, Persistent> result = new HashMap<Handle, Persistent>();
        
        for (Handle handle : handles) {
            PersistentRecord r = attemptRestoreFromCache(handle);
            
            if (r == null) {
                if (handle.getVersion() == null) {
                    // A commit handle is read on its own.
                    Persistent p = readPersistentForHandle(handle);
                    if (p != null) {
                        result.put(handle, p);
                    }
                }
                else if (handle.getVersion() == -1) {
                    // Load this in bulk later
                    latestPaths.add(handle.getPath());
                }
                else { 
                    specificVersionHandles.add(handle);
                }
            }
            else {
                // A null count makes the persistent report its own version as its version count,
                // and the record is not re-marked as latest.
                result.put(handle, restore(r, (Integer) null));
            }
        }
        
        // Go get all the latests in series
		List<Persistent> latestPersistents = 
		    readLatestWithPaths(latestPaths, skipVersionCount);
		
		// Go get all the specific versions in series until we have all the 
		// PersistentRecords restored
		List<PersistentRecord> specificPersistentRecords = new ArrayList<PersistentRecord>(specificVersionHandles.size());
		int specificHandleCount = specificVersionHandles.size();
		
		// Batch these up so each disjunction stays bounded in size
		while (specificVersionHandles.size() > 0) {
	        int split = Math.min(specificVersionHandles.size(), ARBITRARY_MAX_DISJUNCTION_SIZE);
	        
	        List<Handle> handleSubList = specificVersionHandles.subList(0, split);
	        specificVersionHandles = specificVersionHandles.subList(split, specificVersionHandles.size());
	        
	        // Each batch's rows are added before the check, so the size check sees every specific
	        // record read so far.
	        specificPersistentRecords.addAll(getRecordsFromSublist(handleSubList));
            checkSessionSizeLimit(specificPersistentRecords);
		}
		
		if (log.isDebugEnabled()) {
			log.debug(String.format("Restored %d records from a list of %d paths",
					latestPersistents.size(), latestPaths.size()));
			
			log.debug(String.format("Restored %d records from a list of %d handles",
					specificPersistentRecords.size(), specificHandleCount));
		}

		for (Persistent p : latestPersistents) {
		    // Latest results are keyed by a new handle with the persistent's path and version -1,
		    // the same shape as the handles that asked for them.
		    result.put(new Handle(p.getPersistenceData().getPath(), Integer.valueOf(-1)), p);
		}

		Collection<Persistent> specificPersistents = restore(specificPersistentRecords, skipVersionCount).values();
		
		for (Persistent p : specificPersistents) {
		    // Specific results are keyed by a handle built from the persistent itself, not by the
		    // requesting handle.
		    result.put(new Handle(p), p);
		}
		
		return result;
	}

	/**
	 * Builds one query whose OR holds a (path and relativeVersion) pair per handle; handles a@2
	 * and b@5 give (path=a and relativeVersion=2) or (path=b and relativeVersion=5). Every handle
	 * must carry a non-null version other than -1, since the version is unboxed to int and -1
	 * throws.
	 */
	private List<PersistentRecord> getRecordsFromSublist(List<Handle> handleSubList) {
        Criteria criteria = getSession().createCriteria(PersistentRecord.class);
        
        // Add the path and version
        Disjunction disjunction = Restrictions.disjunction();
		for (Handle h : handleSubList) {
			String path = h.getPath();
			int relativeVersion = h.getVersion();
			if (relativeVersion == -1) {
				throw new IllegalArgumentException("Relative version must be a positive #");
			}
			disjunction.add(
				Restrictions.and(
					Restrictions.eq("path", path),
					Restrictions.eq("relativeVersion", relativeVersion)
				)
			);
		}
		
		criteria.add(disjunction);
        applyMaxResultsSettingForSessionSizeLimit(criteria);

        List<PersistentRecord> list = criteria.list();
        checkSessionSizeLimit(list);
        return list;
    }

    private PersistentRecord getLatestPersistentRecordWithPath(String path) {
		// Read the record straight from the latest version entry
		String queryString =
				  "select lve.record "
				+ "from   LatestVersionEntry lve "
				+ "where    lve.deleted = false "
				+ "  and lve.path = :path";
		
		Query query = getSession().createQuery(queryString);
		query.setParameter("path", path);
		// Limiting to one row stops uniqueResult from throwing if several non-deleted entries
		// share the path.
		query.setMaxResults(1);
		
		return (PersistentRecord) query.uniqueResult();
	}
			  
	/**
	 * Deleted or unknown paths contribute nothing. The caller's list is not changed, because paths
	 * is only reassigned to sub-list views.
	 */
	private List<PersistentRecord> getLatestPersistentRecordsWithPaths(List<String> paths) {
		List<PersistentRecord> result = new ArrayList<PersistentRecord>();
		
		// Run this in batches of at most MAX_QUERY_SIZE paths
		while (paths.size() > 0) {
	        int split = Math.min(paths.size(), MAX_QUERY_SIZE);
	        
	        // Copied out of the view, so the query is bound to its own list.
	        List<String> pathSubList = new ArrayList<String>(paths.subList(0, split));
	        paths = paths.subList(split, paths.size());
	        
			// Read the records straight from the latest version entries
			String queryString =
					  "select lve.record "
					+ "from   LatestVersionEntry lve "
					+ "where    lve.deleted = false "
					+ "  and lve.path in :paths";
			
			Query query = getSession().createQuery(queryString);
			query.setParameterList("paths", pathSubList);
			applyMaxResultsSettingForSessionSizeLimit(query);
			result.addAll(query.list());		
			checkSessionSizeLimit(result);		
		}
		
		return result;
	}

	/**
	 * Only latest (-1) handles consult the repository session's latest-version map; a hit rewrites
	 * the handle to that specific version, so the key matches one written by cache(). Other
	 * handles are looked up by their own string form, so a commit handle hits only when cache()
	 * stored a record under the same path and commit. Returns the cached record or null.
	 */
	private PersistentRecord attemptRestoreFromCache(Handle handle) {
		// If there is a read cache then try reading from it
		PersistentRecord result = null;
		
		// See if we can get it out of cache 
		if (handle.getVersion() != null && handle.getVersion() == -1) {
			// Get the latest version
			Integer cachedLatestVersion = 
				repository.getSession().getCachedLatestVersion(handle.getPath());
			
			if (cachedLatestVersion != null) {
				if (this.isTraceEnabled) {
					log.trace(String.format("Found cachedLatestVersion for path '%s'", handle.getPath()));
				}
				// Now we have a specific Handle to latest
				handle = new Handle(handle.getPath(), cachedLatestVersion);
			} else {
				if (this.isTraceEnabled) {
					log.trace(String.format("No cached latest version for persistent with path '%s'",
							handle.getPath()));
				}
			}
			
		} else {
			if (this.isTraceEnabled) {
				if (handle.getVersion() == null) {
					log.trace(String.format("Failed to restore persistent with handle '%s' from cache as version is null",
							handle.toString()));
				} else {
					log.trace(String.format("Failed to restore persistent with handle '%s' from cache as version is not -1",
							handle.toString()));
				}
			}
		}
		
		if (this.readCache != null) {
			Element element = this.readCache.get(handle.toString());

			if (element != null) {
				result = (PersistentRecord) element.getValue();
			} else {
				if (isTraceEnabled) {
					log.trace(String.format("Nothing returned from readCache for handle '%s'", handle.toString()));
				}
			}
		}
		else {
			if (isTraceEnabled) {
				log.trace("readCache is null");
			}
		}
		
		return result;
	}

	/**
	 * Stores the record under two keys, its path-and-version handle and its path-and-commit
	 * handle. When latestVersion is set it also records this version as the path's latest in the
	 * repository session, which attemptRestoreFromCache reads for -1 handles.
	 */
	protected void cache(PersistentRecord p, boolean latestVersion) {
		if (this.readCache != null) {
			String path = p.getPath();
			int relativeVersion = p.getRelativeVersion();
			long commit = p.getCommitNumber();
			
			// Cache based on PR to see if at this version
	    	Handle handle = new Handle(path, Integer.valueOf(relativeVersion));  
	    	readCache.put(new Element(handle.toString(), p));
			
	    	// Also cache based on commit so we can avoid hitting the db
	    	Handle commitHandle = new Handle(path, Long.valueOf(commit));
	    	readCache.put(new Element(commitHandle.toString(), p));
			
	    	if (latestVersion) {
	    		if (isTraceEnabled) {
	    			log.trace(String.format("Caching new latest version '%d' of persist with path '%s'", 
	    					relativeVersion, path));
	    		}
		    	// The repository's session is used here, not vcSession, so latest versions are
		    	// recorded with either constructor.
		    	Session session = repository.getSession();
				session.cacheLatestVersion(path, relativeVersion);
	    	}
		} else {
			if (isTraceEnabled) {
				log.trace("readCache is null");
			}
		}
	}
        
    /**
     * With no conditions, returns every latest record whose entry path matches the pattern ("%"
     * when path is null). With conditions, each runs its own query joined to the record's metadata
     * and the results are intersected: the first seeds the set and each later one keeps only
     * records it also returns, so {r1,r2,r3} then {r2,r3,r4} leaves {r2,r3}. The list's order is
     * the HashSet's.
     */
    private List<PersistentRecord> getLatestRecordsForConditions(
            boolean excludeDeleted, String path, RecordMetadataCondition... conditions) {
        org.hibernate.Session session = getSession();
        Set<PersistentRecord> records = new HashSet<PersistentRecord>();

        if ( conditions == null || conditions.length == 0 ) {
        	String queryString = "select r "
        			+ "from LatestVersionEntry as l "
        			+ " inner join l.record as r "
        			+ " left outer join r.commit "
        			+ "where l.path like :path";
        	Map<String, String> paramMap = new LinkedHashMap<String, String>();
        	paramMap.put("path", path == null ? "%" : path);
        		
        	if ( excludeDeleted ) {
        		queryString += " and r.deleted=:deleted";
        		// Every parameter is bound with setString, so the deleted flag is bound as the
        		// text "N".
        		paramMap.put("deleted", "N");
        	}
    
            Query query = session.createQuery(queryString);
            
            for ( String key : paramMap.keySet() ) {
            	query.setString(key, paramMap.get(key));
            }
                        
            applyMaxResultsSettingForSessionSizeLimit(query);
            List<PersistentRecord> list = query.list();
            checkSessionSizeLimit(list);
            
            records.addAll(list);
        }
        else {
            boolean first = true;
            
            for (RecordMetadataCondition condition : conditions) {
                String queryString = "select r "
                		+ "from LatestVersionEntry as l "
                		+ " inner join l.record as r "
                		+ " left outer join r.commit "
                		+ " inner join r.metadataList m where ";
                Map<String, String> paramMap = new LinkedHashMap<String, String>();
                		
                queryString += " m.key = :key ";
                paramMap.put("key", condition.getKey());
                queryString += " and m.metadataGeneratorName = :metadataGeneratorName ";
                paramMap.put("metadataGeneratorName", condition.getGeneratorName());
                
                if ( excludeDeleted ) {
                    queryString += " and r.deleted=:deleted ";
                    paramMap.put("deleted", "N");
                }

                // Without a path this branch adds no path filter at all, rather than "%".
                if ( path != null ) {
                    queryString += " and l.path like :path ";
                    paramMap.put("path", path);
                }
        
                // A comparison other than EQ, LIKE or ILIKE adds no value filter, so any value
                // under the key and generator name matches.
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

                for ( String key : paramMap.keySet() ) {
                    query.setString(key, paramMap.get(key));
                }
                
                applyMaxResultsSettingForSessionSizeLimit(query);

                if (first) {
                    records.addAll(query.list());
                    first = false;
                }
                else {
                    records.retainAll(query.list());
                }
                
                // Checked after each intersection, against the set built so far.
                checkSessionSizeLimit(records);
            }
        }
        
        return new ArrayList<PersistentRecord>(records);
    }

    private PersistentRecord getLatestRecordForConditions(
	        String path, boolean excludeDeleted, RecordMetadataCondition... conditions) {
		
	    List<PersistentRecord> records = 
	            getLatestRecordsForConditions(excludeDeleted, path, conditions);

		if ( records.isEmpty() ) {
		    return null;
		}
		else if ( records.size() > 1 ) {
		    throw new MultiplePersistentsFoundException(
		            "Found multiple PersistentRecords:\n" +
		            "path: %s\n" +
		            "excludeDeleted: %s", 
		            path, Boolean.toString(excludeDeleted));
		}
		
		return records.get(0);
    }

	/**
	 * Version, commit and path are each optional filters; every query orders by descending commit
	 * id and keeps one row, so each returns at most the newest match. With conditions each gets
	 * its own query and their single results are intersected, so a record is found only when it is
	 * the newest match for every condition; otherwise the result is null.
	 */
	private PersistentRecord getPersistentRecordForConditions(
	        Integer version, Long commit, String path, RecordMetadataCondition... conditions) {
	    PersistentRecord result = null;
		org.hibernate.Session session = getSession();
        Set<PersistentRecord> records = new HashSet<PersistentRecord>();

        if ( conditions.length < 1 ) {
        	Criteria criteria = session.createCriteria(PersistentRecord.class, "record");
        	
            if (version != null) {
        		criteria.add(Restrictions.eq("relativeVersion", version));
            }
            
            if (commit != null) {
                criteria.add(Restrictions.le("commit.id", commit));
            }
            
            if ( path != null ) {
                criteria.add(Restrictions.like("path", path));
        	}
            
            criteria.addOrder(Order.desc("commit.id"));
            criteria.setMaxResults(1);
    
            records.addAll(criteria.list());
        }
        else {
            boolean first = true;

            for (RecordMetadataCondition condition : conditions) {
            	Criteria criteria = session.createCriteria(PersistentRecord.class, "record");
            	
                if (version != null) {
            		criteria.add(Restrictions.eq("relativeVersion", version));
                }
                
                if (commit != null) {
                    criteria.add(Restrictions.le("commit.id", commit));
                }
                
                if ( path != null ) {
                    criteria.add(Restrictions.like("path", path));
            	}
                
                criteria.addOrder(Order.desc("commit.id"));
                criteria.setMaxResults(1);
                
                // Creating a sub-criteria on the collection joins the record's metadata rows, so
                // the key, generator and value restrictions apply to them.
                Criteria metadataCriteria = criteria.createCriteria("record.metadataList");
                metadataCriteria.add(Restrictions.eq("key", condition.getKey()));
                metadataCriteria.add(Restrictions.eq(
                        "metadataGeneratorName", condition.getGeneratorName()));

                if (condition.getComparison() == RecordMetadataCondition.MetadataComparison.EQ) {
                    metadataCriteria.add(Restrictions.eq("value", condition.getValue()));
                }
                else if (condition.getComparison() == RecordMetadataCondition.MetadataComparison.LIKE) {
                    metadataCriteria.add(Restrictions.like("value", condition.getValue()));
                }
                else if (condition.getComparison() == RecordMetadataCondition.MetadataComparison.ILIKE) {
                    metadataCriteria.add(Restrictions.ilike("value", condition.getValue()));
                }

                if (first) {
                    records.addAll(criteria.list());
                    first = false;
                }
                else {
                    records.retainAll(criteria.list());
                }
                
                checkSessionSizeLimit(records);
            }
        }

        if ( records.size() > 1 ) {
            throw new MultiplePersistentsFoundException(
                    "Found multiple persistents when expecting only one.");
        }
        if (records.size() == 1) {
            // The set holds exactly one record here; copying to a list takes it out.
            result = new ArrayList<PersistentRecord>(records).get(0);
        }
        
        return result;
	}
	
	/**
	 * Casts each row to PersistentRecord and restores the list with version counts looked up;
	 * clazz only fixes T.
	 */
	private <T extends Persistent> List<T> getPersistentResultsFromObjectList(
            Class<T> clazz, List<Object> rawObjects) {
	    List<PersistentRecord> records = new ArrayList<PersistentRecord>();
		
		for ( Object rawResult : rawObjects ) {
            PersistentRecord record = (PersistentRecord) rawResult;
            records.add(record);
        }

        return new ArrayList<T>((Collection<T>) (Collection<?>) restore(records).values());
	}


	/**
	 * A positive value caps the query at the room left in the session plus one; 0 leaves it
	 * uncapped.
	 */
	private void applyMaxResultsSettingForSessionSizeLimit(Criteria criteria) {
        int max = getMaxResultsSettingForSessionSizeLimit();
        
        if (max > 0) {
            criteria.setMaxResults(max);
        }
    }

    private void applyMaxResultsSettingForSessionSizeLimit(Query query) {
        int max = getMaxResultsSettingForSessionSizeLimit();
        
        if (max > 0) {
            query.setMaxResults(max);
        }
    }

    /**
     * Reaching the cap means the query returned more rows than the session has room for. The cap
     * is positive only when vcSession is set, so this call never runs with a null session.
     */
    private void checkSessionSizeLimit(Collection<?> collection) {
        int max = getMaxResultsSettingForSessionSizeLimit();
        
        if (max > 0 && collection.size() >= max) {
            vcSession.failForSessionSizeExceeded();
        }
    }
    
    /**
     * Returns one more than the room left in the session, or 0 when there is no session or its
     * maximum is not positive. With maximum 100 and size 40 the limit is 60 and 61 is returned, so
     * 61 rows trip checkSessionSizeLimit while 60 fit; at size 100 it returns 1, so any row trips
     * it.
     */
    private int getMaxResultsSettingForSessionSizeLimit() {
        int max;
        
        if (vcSession != null && (max = vcSession.getMaxSessionSize()) > 0) {
            int limit = max - vcSession.getSessionSize();
            
            if (limit < 0) {
                vcSession.failForSessionSizeExceeded();
            }
            
            return limit + 1;
        }

        return 0;
    }

}
