/*
 * Finds and reads the deployment metadata files kept for each resource, component and version
 * under a deploy directory, and turns them into DataSet collections. Paths come from
 * getDeployMetaFilePath. Package manifests go to PackageManifestParser, rollback manifests to
 * RollbackManifestParser and the optional container mapper to ContainerMapperParser. For a
 * deployed version, the mapper's source-to-target names are applied to the parsed datasets and
 * their members after parsing. Other methods report whether a version's manifest exists and split
 * containers by their delete flag.
 */
package com.ibm.torrotix.zos.deploy.common;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

/**
 * deploy result helper.
 */
public class DeploymentResultHelper {
    /** package manifest xml file name. */
    private static final String PACKAGE_MANIFEST_XML = "packageManifest.xml";

    /** deploy meta directory name. */
    private static final String DEPLOY_DIRECTORY = "deploy";

    private static final String CONTAINER_MAPPER_XML = "containerMapper.xml";

    /** rollback manifest xml file name. */
    private static final String ROLLBACK_MANIFEST_XML = "rollbackManifest.xml";

    /**
     * Compared case-sensitively with DataSet.getType(); only datasets whose type is exactly this
     * string are left unrenamed by the mapper.
     */
    private static final String DIRECTORY = "directory";

    /**
     * parse deployed package contents.
     * @throws IOException
     * @throws XMLStreamException
     */
    public static Set<DataSet> getDeployedDataSets(String deployBasePath, String resourceId,
                                                   String componentName, String versionName) throws IOException, XMLStreamException {
        Set<DataSet> deployedDatasets;

        // checkExist=true makes a missing packageManifest.xml fail with IllegalArgumentException
        // before any stream is opened. The stream is closed before the mapper file is read.
        try (InputStream packageManifestInputStream =
                     Files.newInputStream(Paths.get(getDeployMetaFilePath(deployBasePath, resourceId, componentName, versionName, PACKAGE_MANIFEST_XML, true)))) {
            deployedDatasets = PackageManifestParser.parseDeployedDatasets(packageManifestInputStream);
        }

        // The mapper is optional: with no containerMapper.xml this is an empty map and every name
        // stays as parsed.
        Map<String, String> rulerMapper = getDeployContainerMapper(deployBasePath, resourceId,
                componentName, versionName);

        updateTargetDatasetUsingMapper(deployedDatasets, rulerMapper);

        return deployedDatasets;
    }

    /**
     * Renames every dataset that is not of the directory type, including deleted ones. With mapper
     * {"A.SRC"="B.SRC"}, a PDS named A.SRC and its members become B.SRC. A dataset named C.SRC
     * keeps C.SRC through the getOrDefault fallback.
     */
    private static void updateTargetDatasetUsingMapper(Set<DataSet> deployedDatasets, Map<String, String> rulerMapper) {
        for (DataSet currentDeployedDataSet : deployedDatasets) {
            if (isNotDirectoryType(currentDeployedDataSet)) {
                final String targetDsName = rulerMapper.getOrDefault(currentDeployedDataSet.getName(),
                        currentDeployedDataSet.getName());
                currentDeployedDataSet.setName(targetDsName);

                // The member collection may be null, so it is checked before iterating.
                if (currentDeployedDataSet.getMembers()!=null) {
                    for (Member member : currentDeployedDataSet.getMembers()) {
                        // Only dataSetName follows the target; srcDataSetName keeps the source
                        // name the parser gave it.
                        member.setDataSetName(targetDsName);
                    }
                }
            }
        }
    }

    private static boolean isNotDirectoryType(DataSet currentDeployedDataSet) {
        return !DIRECTORY.equals(currentDeployedDataSet.getType());
    }

    /**
     * Keys are the action section tag names as spelled in rollbackManifest.xml. The file must
     * exist, or IllegalArgumentException is thrown.
     */
    public static HashMap<String, Set<DataSet>> getRollbackStructure(String deployBasePath, String resourceId,
                                   String componentName, String versionName) throws IOException, XMLStreamException {
        HashMap<String, Set<DataSet>> rollbackHashMap;
        try (InputStream rollbackInputStream =
                     Files.newInputStream(Paths.get(getDeployMetaFilePath(deployBasePath, resourceId, componentName, versionName, ROLLBACK_MANIFEST_XML, true)))) {
            rollbackHashMap = RollbackManifestParser.parseDataFromRollbackXml(rollbackInputStream);
        }

        return rollbackHashMap;
    }

    /**
     * Takes a full manifest path from the caller, with no existence check and no container
     * mapping. A missing file surfaces as an IOException from Files.newInputStream.
     */
    public static Set<DataSet> getNotDeployedDataSets(String manifestFilePath) throws IOException, XMLStreamException {
        Set<DataSet> notDeployedDatasets;

        try (InputStream packageManifestInputStream = Files.newInputStream(Paths.get(manifestFilePath))) {
            notDeployedDatasets = PackageManifestParser.parseDeployedDatasets(packageManifestInputStream);
        }

        return notDeployedDatasets;
    }

    public static boolean checkVersionDeployed(String deployBasePath, String resourceId,
                                               String componentName, String versionName) {
        // checkExist=false, so nothing is thrown. The answer rests on File.exists() alone, which
        // unlike the checkExist test doesn't also require a regular file.
        String packageManifestFilePath = getDeployMetaFilePath(deployBasePath, resourceId, componentName, versionName, PACKAGE_MANIFEST_XML, false);
        File packageManifestFile = new File(packageManifestFilePath);

        return packageManifestFile.exists();
    }

    public static Set<DataSet> getOnlyDeployedContainers(Set<DataSet> containers) {
        // The result is a new HashSet holding the same DataSet objects, so the input's iteration
        // order isn't kept. getOnlyDeletedContainers returns exactly the complement.
        Set<DataSet> onlyDeployedContainers = new HashSet<DataSet>();
        for (DataSet container : containers) {
            if (!container.isDelete()) {
                onlyDeployedContainers.add(container);
            }
        }

        return onlyDeployedContainers;
    }

    public static Set<DataSet> getOnlyDeletedContainers(Set<DataSet> containers) {
        Set<DataSet> onlyDeletedContainers = new HashSet<DataSet>();
        for (DataSet container : containers) {
            if (container.isDelete()) {
                onlyDeletedContainers.add(container);
            }
        }

        return onlyDeletedContainers;
    }

    private static Map<String, String> getDeployContainerMapper(String deployBasePath, String resourceId,
                                                                String componentName, String versionName) throws IOException, XMLStreamException {
        Map<String, String> deployContainerMapper = new HashMap<String, String>();

        String containerMapperFilePath = getDeployMetaFilePath(deployBasePath, resourceId, componentName,
                versionName, CONTAINER_MAPPER_XML, false);
        File file = new File(containerMapperFilePath);
        // Returns an empty, mutable map rather than failing, which lets versions deployed without
        // a mapper keep their names.
        if (!file.exists() || !file.isFile()) {
            return deployContainerMapper;
        }

        try (InputStream containerMapperInputStream = Files.newInputStream(
                Paths.get(getDeployMetaFilePath(deployBasePath, resourceId,
                        componentName, versionName, CONTAINER_MAPPER_XML, false)))) {
            deployContainerMapper = ContainerMapperParser.parseDeployRulerMapper(containerMapperInputStream);
        }

        return deployContainerMapper;
    }

    /**
     * get a file path under deploy directory.
     */
    private static String getDeployMetaFilePath(String deployBasePath, String resourceId,
                                                String componentName, String versionName, String fileName, boolean checkExist) {
        // Example: base "b", resource "r", component "c", version "v" and packageManifest.xml give
        // b/deploy/r/c/v/packageManifest.xml with "/" as File.separator. The parts are joined as
        // given, with no trimming or escaping.
        String metaFilePath = deployBasePath + File.separator
                + DEPLOY_DIRECTORY + File.separator
                + resourceId + File.separator
                + componentName + File.separator
                + versionName + File.separator + fileName;

        // A regular file is required when checkExist is set; a directory at that path fails as
        // well.
        if (checkExist) {
            File file = new File(metaFilePath);
            if (!file.exists() || !file.isFile()) {
                throw new IllegalArgumentException(metaFilePath + " not found, please make sure the version "
                        + "has been successfully deployed");
            }
        }
        return metaFilePath;
    }
}
