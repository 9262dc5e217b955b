/*
 * Builds path strings for component versions in the working directory, in a repository and under a
 * deploy base path by joining segments with the platform separator. Working-directory paths
 * resolve "." canonically on each call, so they follow the process's current directory. One helper
 * also writes a marker file under a version's working directory.
 */
package com.ibm.urbancode.zos.common.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public final class DeploymentFilesHelper {

    private static final File workingDir = new File(".");

    private DeploymentFilesHelper() { }
    
    public static String getVersionDirPathInWorkingDir(String versionName, String resourceId) throws IOException {
        // For example, current directory /u/agent, resource r1 and version v1 give /u/agent/r1/v1.
        return workingDir.getCanonicalPath() + File.separator + resourceId + File.separator + versionName;
    }

    public static String getFilePathInWorkingDir(String versionName, String resourceId, String fileName) throws IOException {
        return getVersionDirPathInWorkingDir(versionName, resourceId) + File.separator + fileName;
    }
    
    public static String getVersionDirPathInRepository(String basePath, String componentName, String versionName) {
        return basePath + File.separator + componentName + File.separator + versionName;
    }

    public static String getFilePathInRepository(String basePath, String componentName, String versionName, String fileName) {
        return getVersionDirPathInRepository(basePath, componentName, versionName) + File.separator + fileName;
    }
    
    /**
     * Prefers deploy/resourceId/component/version; when compatible is set and that directory is
     * missing, it falls back to deploy/component/version without checking that the fallback
     * exists. Base /u/b, r1, C and v1 give /u/b/deploy/r1/C/v1, or else /u/b/deploy/C/v1.
     */
    public static String getVersionPathInDeployBasePath(String basePath, String resourceId, String componentName, String versionName, boolean compatible) {
        String basePathToVersion = getVersionDeployBasePath(basePath, resourceId, componentName, versionName);
        if (compatible && FileHelper.isDirectoryNotExist(basePathToVersion) ) {
            basePathToVersion = basePath + File.separator + "deploy" + File.separator + componentName + File.separator + versionName;
        }
        return basePathToVersion;
    }
    
    public static String getVersionDeployBasePath(String basePath, String resourceId, String componentName, String versionName) {
        return basePath + File.separator + "deploy" + File.separator + resourceId + File.separator + componentName + File.separator + versionName;
    }
    
    public static String getComponentPathInDeployBasePath(String basePath, String resourceId, String componentName) {
        String basePathToComponent;
        // An empty resourceId drops that segment entirely, giving deploy/component; a null one
        // throws on isEmpty.
        if (resourceId.isEmpty()) {
            basePathToComponent = basePath + File.separator + "deploy" + File.separator + componentName;
        } else {
            basePathToComponent = basePath + File.separator + "deploy" + File.separator + resourceId + File.separator + componentName;
        }
        return basePathToComponent;
    }
    
    public static String getFilePathInDeployBasePath(String versionPathInBasePah, String fileName) {
        return versionPathInBasePah + File.separator + fileName;
    }

    public static void createTempFileForNewHFSMappingFormat(String componentVersionWorkingDir) throws IOException {
        File tempFile = new File(componentVersionWorkingDir + File.separator + "tempFileNewVersion.xml");
        // createNewFile returns false when the file already exists, so an existing marker is left
        // untouched and is not rewritten.
        if (tempFile.createNewFile()) {
            // FileWriter encodes the text in the platform default charset.
            try (FileWriter writer = new FileWriter(tempFile.getCanonicalPath())) {
                writer.write("THIS IS DUMMY FILE FOR IDENTIFYING NEW HFS MAPPING FORMAT");
                writer.flush();
            }
        }
    }
}
