/*
 * Holds a version ID and status pair for a compliancy report, where List.contains relies on this
 * equals to skip registering the same entry twice for one resource.
 */
package com.torrotix.air.inventory;

import org.apache.commons.lang.ObjectUtils;

public class CompliancyEntry {

    private String versionId;
    private String status;

    public CompliancyEntry(String versionId, String status) {
        this.versionId = versionId;
        this.status = status;
    }
    
    public String getVersionId() {
        return versionId;
    }

    public String getStatus() {
        return status;
    }
    
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof CompliancyEntry) {
            CompliancyEntry other = (CompliancyEntry) obj;
            // ObjectUtils.equals treats two nulls as equal, so entries whose fields are null still
            // compare equal.
            result = ObjectUtils.equals(other.getVersionId(), this.getVersionId())
                    && ObjectUtils.equals(other.getStatus(), this.getStatus());
        }
        return result;
    }

}
