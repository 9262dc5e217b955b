/*
 * Maps the source container name of each non-deleted dataset container in the manifest to a temp
 * dsn name generated from the given prefix, with one generation per such container.
 */
package com.ibm.team.enterprise.deployment.toolkit.manifest;

import com.ibm.urbancode.zos.dataset.util.TempDsnNameHelper;
import com.ibm.urbancode.zos.deploy.xml.utils.Container;
import com.ibm.urbancode.zos.deploy.xml.utils.PackageManifest;

import java.util.HashMap;
import java.util.Map;

public final class SourceTempDsnMap {
    
    private SourceTempDsnMap() {}
    
    /**
     * Deleted containers and non-dataset containers never become keys; a manifest with no
     * remaining dataset containers gives an empty, mutable HashMap.
     */
    public static Map<String, String> from(PackageManifest manifest, String tempDsnPrefix) {
        Map<String, String> sourceTempDsnMap = new HashMap<>();
        manifest.getContainers().stream()
                .filter(container -> !container.isDeleted())
                .filter(Container::isDataset)
                .map(Container::getSourceContainerName)
                .forEach(sourceName -> {
                    // a repeated source container name replaces the earlier temp dsn
                    String previousDsnName = sourceTempDsnMap.put(sourceName, TempDsnNameHelper.getCopyDsnName(tempDsnPrefix));
                });
        return sourceTempDsnMap;
    }
    
}
