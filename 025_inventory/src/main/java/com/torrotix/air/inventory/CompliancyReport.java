package com.torrotix.air.inventory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses fill the three maps from run() through the register methods. Each map holds, per
 * resource ID, a list in which no two entries share both version and status.
 */
public abstract class CompliancyReport {

    /**
     * Each count equals the total size of the lists in its map: one per distinct version and
     * status on a resource, so the same pair on two resources counts twice.
     */
    private int missingEntryCount;
    private int correctEntryCount;
    private int desiredEntryCount;
    private Map<String, List<CompliancyEntry>> missingEntryMap = new HashMap<String, List<CompliancyEntry>>();
    private Map<String, List<CompliancyEntry>> correctEntryMap = new HashMap<String, List<CompliancyEntry>>();
    private Map<String, List<CompliancyEntry>> desiredEntryMap = new HashMap<String, List<CompliancyEntry>>();
    
    public abstract void run();

    public int getMissingEntryCount() {
        return this.missingEntryCount;
    }
    
    public int getCorrectEntryCount() {
        return this.correctEntryCount;
    }
    
    public int getDesiredEntryCount() {
        return this.desiredEntryCount;
    }

    /**
     * @return A collection of the IDs of all resources which do not have the
     * appropriate version deployed.
     */
    public Set<String> getNoncompliantResources() {
        // This is an unmodifiable view, so it also shows resources registered after the call.
        return Collections.unmodifiableSet(missingEntryMap.keySet());
    }

    /**
     * @param resourceId the ID of the resource
     * @return The entries of the versions missing from the supplied resource.
     */
    public List<CompliancyEntry> getMissingVersionsForResource(String resourceId) {
        // The resource ID must have been registered as missing. Otherwise get returns null and
        // addAll throws NullPointerException. The copy keeps callers from changing the stored
        // list.
        List<CompliancyEntry> result = new ArrayList<CompliancyEntry>();
        result.addAll(missingEntryMap.get(resourceId));
        return result;
    }
    
    /**
     * @return A list of all missing versions.
     */
    public List<String> getNoncompliantVersions() {
        return getUniqueVersionList(missingEntryMap);
    }

    /**
     * @param versionId the ID of the version
     * @return The missing entries for the supplied version.
     */
    public List<CompliancyEntry> getResourcesMissingVersion(String versionId) {
        return getEntriesMappedToVersion(versionId, missingEntryMap);
    }

    /**
     * @return A collection of the IDs of all correct resources.
     */
    public Set<String> getCorrectResources() {
        return Collections.unmodifiableSet(correctEntryMap.keySet());
    }
    
    /**
     * @param resourceId the ID of the resource
     * @return The entries of the versions correct on the supplied resource.
     */
    public List<CompliancyEntry> getCorrectVersionsForResource(String resourceId) {
        List<CompliancyEntry> result = new ArrayList<CompliancyEntry>();
        // Same precondition as getMissingVersionsForResource: a resource ID never registered as
        // correct throws NullPointerException.
        result.addAll(correctEntryMap.get(resourceId));
        return result;
    }
    
    /**
     * @return A list of all correct versions.
     */
    public List<String> getCorrectVersions() {
        return getUniqueVersionList(correctEntryMap);
    }

    /**
     * @param versionId the ID of the version
     * @return The correct entries for the supplied version.
     */
    public List<CompliancyEntry> getResourcesHavingVersion(String versionId) {
        return getEntriesMappedToVersion(versionId, correctEntryMap);
    }
    
    /**
     * @return A collection of the IDs of all desired resources.
     */
    public Set<String> getDesiredResources() {
        return Collections.unmodifiableSet(desiredEntryMap.keySet());
    }
    
    /**
     * @param resourceId the ID of the resource
     * @return The entries of the versions desired on the supplied resource.
     */
    public List<CompliancyEntry> getDesiredVersionsForResource(String resourceId) {
        List<CompliancyEntry> result = new ArrayList<CompliancyEntry>();
        // Same precondition: a resource ID never registered as desired throws
        // NullPointerException.
        result.addAll(desiredEntryMap.get(resourceId));
        return result;
    }
    
    /**
     * @return A list of all desired versions.
     */
    public List<String> getDesiredVersions() {
        return getUniqueVersionList(desiredEntryMap);
    }

    /**
     * @param versionId the ID of the version
     * @return The desired entries for the supplied version.
     */
    public List<CompliancyEntry> getResourcesDesiringVersion(String versionId) {
        return getEntriesMappedToVersion(versionId, desiredEntryMap);
    }

    /**
     * Duplicates are found with CompliancyEntry.equals by a linear scan of that resource's list. A
     * repeat leaves both the list and the count unchanged. Example: (r1, v1, ok) twice plus (r2,
     * v1, ok) gives a count of 2.
     */
    protected void registerMissingEntry(String resourceId, 
                                        String versionId,
                                        String status) {
        CompliancyEntry newEntry = new CompliancyEntry(versionId, status);
        List<CompliancyEntry> missingVersions = missingEntryMap.get(resourceId);
        if (missingVersions == null) {
            missingVersions = new ArrayList<CompliancyEntry>();
            missingEntryMap.put(resourceId, missingVersions);
        }
        if (!missingVersions.contains(newEntry)) {
            missingVersions.add(newEntry);
            missingEntryCount++;
        }
    }
    
    protected void registerDesiredEntry(String resourceId, 
                                        String versionId,
                                        String status) {
        CompliancyEntry newEntry = new CompliancyEntry(versionId, status);
        List<CompliancyEntry> desiredVersions = desiredEntryMap.get(resourceId);
        if (desiredVersions == null) {
            desiredVersions = new ArrayList<CompliancyEntry>();
            desiredEntryMap.put(resourceId, desiredVersions);
        }
        if (!desiredVersions.contains(newEntry)) {
            desiredVersions.add(newEntry);
            desiredEntryCount++;
        }
    }
    
    protected void registerCorrectEntry(String resourceId, 
                                        String versionId,
                                        String status) {
        CompliancyEntry newEntry = new CompliancyEntry(versionId, status);
        List<CompliancyEntry> correctVersions = correctEntryMap.get(resourceId);
        if (correctVersions == null) {
            correctVersions = new ArrayList<CompliancyEntry>();
            correctEntryMap.put(resourceId, correctVersions);
        }
        if (!correctVersions.contains(newEntry)) {
            correctVersions.add(newEntry);
            correctEntryCount++;
        }
    }
    
    /**
     * Each version ID appears once, even when it is on several resources or has several statuses.
     * The order follows HashMap iteration, so it is not stable.
     */
    private List<String> getUniqueVersionList(Map<String, List<CompliancyEntry>> map) {
        List<String> result = new ArrayList<String>();
        for (List<CompliancyEntry> entryList : map.values()) {
            for (CompliancyEntry entry : entryList) {
                String versionId = entry.getVersionId();
                if (!result.contains(versionId)) {
                    result.add(versionId);
                }
            }
        }
        return result;
    }
    
    /**
     * Scans every resource's list. A null versionId matches nothing. Every registered entry needs
     * a non-null version ID, or the equals call throws NullPointerException.
     */
    private List<CompliancyEntry> getEntriesMappedToVersion(String versionId, Map<String, List<CompliancyEntry>> map) {
        List<CompliancyEntry> result = new ArrayList<CompliancyEntry>();
        for (String resourceId : map.keySet()) {
            List<CompliancyEntry> entries = map.get(resourceId);
            for (CompliancyEntry entry : entries) {
                if (entry.getVersionId().equals(versionId)) {
                    result.add(entry);
                }
            }
        }
        return result;
    }

}
