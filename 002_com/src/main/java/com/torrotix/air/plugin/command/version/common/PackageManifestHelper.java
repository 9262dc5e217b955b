/*
 * Collects the source container names of the dataset containers listed in a package manifest.
 */
package com.torrotix.air.plugin.command.version.common;

import com.ibm.urbancode.zos.deploy.xml.utils.Container;
import com.ibm.urbancode.zos.deploy.xml.utils.PackageManifest;

import java.util.Set;
import java.util.stream.Collectors;

public final class PackageManifestHelper {

    private PackageManifestHelper() {

    }

    public static Set<String> getDatasets(PackageManifest packageManifest) {
        // Collecting into a Set means a name shared by several dataset containers appears once,
        // and no order is kept.
        return packageManifest.getContainers().stream().filter(Container::isDataset).map(Container::getSourceContainerName).collect(Collectors.toSet());
    }
}
