/*
 * Builds, without saving, every row needed to write or delete a batch of Persistent objects in one
 * commit: a PersistentRecord per object, RecordMetadata from the configured generators, and new
 * LatestVersionEntry rows. First it loads, in chunks of 500 paths, the existing latest entries and
 * each path's latest commit and version from the current Hibernate session. It then throws
 * ConcurrentModificationException if a path was committed after startCommit. Existing latest
 * entries are changed in place on their session-loaded instances, and the objects the caller must
 * save are returned in a map keyed by class.
 */
package com.torrotix.air.vc;

import com.torrotix.air.vc.interceptors.InterceptorRegistry;
import com.torrotix.air.vc.interceptors.WriteInterceptor;
import com.torrotix.air.vc.metadata.RawRecordMetadata;
import com.torrotix.air.vc.metadata.RecordMetadata;
import com.torrotix.air.vc.metadata.RecordMetadataGenerator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.SQLQuery;
import org.hibernate.criterion.Restrictions;
import org.hibernate.type.IntegerType;
import org.hibernate.type.LongType;
import org.hibernate.type.StringType;

/**
 * The only state kept is the repository; all lookup maps are local to each call.
 */
class PersistentWriter {

    private final Repository repository;

    PersistentWriter(Repository repository) {
        this.repository = repository;
    }

    /**
     * write and delete differ only in the deleted flag passed on; the map gives each Persistent
     * its serialized data string.
     */
    Map<Class<?>, List<Object>> write(Commit commit,
            Map<Persistent,String> persistents, long startCommit) {
        return savePersistentRecord(commit, persistents, startCommit, false);
    }

    <T extends Persistent> void runWriteInterceptors(T target) {
        // The interceptors run in the order the registry lists them; neither write nor delete
        // calls this method.
        List<WriteInterceptor> writeInterceptors = InterceptorRegistry.getInstance().getWriteInterceptors();
        for (WriteInterceptor interceptor : writeInterceptors) {
            interceptor.interceptWrite(target);
        }
    }

    Map<Class<?>, List<Object>> delete(Commit commit,
            Map<Persistent,String> persistents, long startCommit) {
        return savePersistentRecord(commit, persistents, startCommit, true);
    }

    /**
     * Generate {@link PersistentRecord PersistentRecords}
     * for the given
     * {@link Persistent Persistents}.
     *
     * @param commit
     * @param persistentsMap
     * @param startCommit
     * @param deleted if true, this method will mark the record as deleted
     * @return A map of what records were created and which need to be
     *         saved.
     */
    private Map<Class<?>, List<Object>> savePersistentRecord(
            Commit commit, Map<Persistent,String> persistentsMap,
            long startCommit, boolean deleted) {
        // All three keys are always present, even with empty lists, so callers can fetch any of
        // them without null checks.
        Map<Class<?>, List<Object>> returnMap = new HashMap<Class<?>, List<Object>>();
        returnMap.put(PersistentRecord.class, new ArrayList<Object>());
        returnMap.put(RecordMetadata.class, new ArrayList<Object>());
        returnMap.put(LatestVersionEntry.class, new ArrayList<Object>());

        // queried metadata
        Map<String, LatestVersionEntry> latestEntries = new HashMap<String, LatestVersionEntry>();
        // These two maps are filled from the SQL join below, and the latest-entry map from the
        // Criteria query.
        Map<String, Long> pathToLatestCommitMap = new HashMap<String, Long>();
        Map<String, Integer> pathToLatestVersionMap = new HashMap<String, Integer>();

        Set<Persistent> persistents = persistentsMap.keySet();

        // break the paths up into chunks
        List<String> persistentPaths = new ArrayList<String>();
        for (Persistent persistent : persistents) {
            persistentPaths.add(persistent.getPersistenceData().getPath());
        }

        org.hibernate.Session session = repository.getTxManager().getSession();
        // Paths are consumed in chunks to keep each IN list at most 500 long; for example, 1200
        // paths are queried as 500, 500 and 200.
        while (persistentPaths.size() > 0) {
            int split = Math.min(persistentPaths.size(), 500);
            List<String> iterationPaths = persistentPaths.subList(0, split);
            // The variable is reassigned to a view of the remaining tail, so the loop ends once
            // that view is empty.
            persistentPaths = persistentPaths.subList(split, persistentPaths.size());

            // query for latest entries
            Criteria latestVersionCriteria = session.createCriteria(LatestVersionEntry.class);
            latestVersionCriteria.add(Restrictions.in("path", iterationPaths));
            for (Object rawLatestVersionEntry : latestVersionCriteria.list()) {
                LatestVersionEntry latestVersionEntry = (LatestVersionEntry) rawLatestVersionEntry;
                latestEntries.put(latestVersionEntry.getPath(), latestVersionEntry);
            }

            // prepopulate latest versions and commits for the paths
            // specifying columns and scalars prevents hibernate from mapping
            // these results to objects
            SQLQuery sqlQuery = session.createSQLQuery("select lve.path as path,"
                + " pr.commit_id as commitId, pr.relative_version as relVersion"
                + " from vc_latest_version_entry lve"
                + " inner join vc_persistent_record pr on pr.id = lve.persistent_record_id"
                + " where lve.path in :paths");
            sqlQuery.addScalar("path", new StringType());
            sqlQuery.addScalar("commitId", new LongType());
            sqlQuery.addScalar("relVersion", new IntegerType());
            sqlQuery.setParameterList("paths", iterationPaths);

            // Each row is an Object[] in the order the scalars were added: path, commitId,
            // relVersion.
            for (Object rawResult : sqlQuery.list()) {
                Object[] rawResultArray = (Object[]) rawResult;
                String path = (String) rawResultArray[0];
                Long commitId = (Long) rawResultArray[1];
                Integer relVersion = (Integer) rawResultArray[2];
                pathToLatestCommitMap.put(path, commitId);
                pathToLatestVersionMap.put(path, relVersion);
            }
        }

        // Here we process each entry to generate the persistent records and metadata
        for (Persistent persistent : persistents) {
            PersistenceData persistenceData = persistent.getPersistenceData();
            String path = persistenceData.getPath();

            Long latestCommit = pathToLatestCommitMap.get(path);
            Integer latestVersion = pathToLatestVersionMap.get(path);

            // latestVersion could be null for newly created entries
            if (latestVersion == null) {
                latestVersion = 0;
            }

            // For example, with startCommit 10, a latest commit of 12 throws, while a latest
            // commit of 10, or none at all, lets the write proceed.
            if (latestCommit != null
                    && latestCommit > startCommit) {
                throw new ConcurrentModificationException(
                        "Persistent " + path + " has been modified since the "
                        + "start of this transaction.");
            }

            // The new version is the latest plus one, so a path at version 3 gets a record with
            // version 4; the data is the map's value for this persistent.
            PersistentRecord persistentRecord = new PersistentRecord(
                    path, commit, latestVersion + 1, persistentsMap.get(persistent), deleted);

            returnMap.get(PersistentRecord.class).add(persistentRecord);

            // generate and save metadata
            for (RecordMetadataGenerator generator : repository.getConfiguration()
                    .getMetadataGenerators()) {

                Collection<RawRecordMetadata> metadata = generator
                        .generateMetadata(persistent);

                // A generator may return null, which is skipped; individual metadata with a null
                // or empty value are also dropped.
                if (metadata == null) {
                    continue;
                }

                for (RawRecordMetadata metadatum : metadata) {
                    if (metadatum.getValue() != null
                            && metadatum.getValue().length() > 0) {
                        returnMap.get(RecordMetadata.class).add(
                                new RecordMetadata(persistentRecord, generator,
                                        metadatum));
                    }
                }
            }

            LatestVersionEntry latestVersionEntry = latestEntries.get(path);

            // update the latest version entry with the newly written data or
            // create it
            if (latestVersionEntry != null) {
                latestVersionEntry.setPersistentRecord(persistentRecord);
                latestVersionEntry.setRelativeVersion(persistentRecord.getRelativeVersion());
                latestVersionEntry.setDeleted(persistentRecord.isDeleted());
                latestVersionEntry.setCommitNumber(persistentRecord.getCommitNumber());
                latestVersionEntry.setDirectory(persistentRecord.getDirectory());
            }
            else {
                returnMap.get(LatestVersionEntry.class).add(new LatestVersionEntry(persistentRecord));
            }
        }

        return returnMap;
    }

}
