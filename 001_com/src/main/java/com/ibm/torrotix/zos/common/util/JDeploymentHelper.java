package com.ibm.torrotix.zos.common.util;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Static helpers for input checks and for building working-directory, repository and deploy paths
 * from their parts.
 */
public class JDeploymentHelper {


    /**
     * Check if a file exists.
     * @param filePath path to file to check
     * @param errorInfo error message for the IllegalArgumentException if file does not exist
     */
    public static void validateFileExist(final String filePath, final String errorInfo) {
        File defaultTemplateFile = new File(filePath);
        // A directory at the path fails the check, just as a missing path does.
        if (defaultTemplateFile.exists() && defaultTemplateFile.isFile()) {
            return;
        } else {
            throw new IllegalArgumentException(errorInfo);
        }

    }

    /**
     * Util method to trim input string
     */
    public static String getStringInput(final String input) {
        String inputValue = input;
        // null is returned unchanged. Anything else is trimmed, so " x " gives "x".
        if (inputValue != null)
            inputValue = inputValue.trim();
        else
            return inputValue;

        return inputValue;
    }

    /**
     * Util method to extract the boolean value from input string
     */
    public static boolean getBooleanInput(final String input) {
        String inputValue = input;
        if (inputValue != null)
            inputValue = inputValue.trim();
        // Only "true" in any letter case, after trimming, gives true. null, "yes" and "1" give
        // false.
        return Boolean.parseBoolean(inputValue);
    }

    /**
     * Check if an input string is null or empty
     * @param input input string to check
     * @param errorInformation error message to show if input string is null or empty
     */
    public static void inputNotEmptyCheck(final String input, final String errorInformation) {
        // Unlike GenericHelper.isNullOrEmpty, whitespace-only input passes this check.
        if (null == input || input.length() == 0)
            throw new IllegalArgumentException(errorInformation);
        else
            return;
    }


    /**
     * This method will be used to generate version directory path in working directory,
     * in the format basePath + / + resourceId + / + versionname.
     *
     * @param basePath base path for working directory
     * @param versionname name of version
     * @param resourceId artifact set identifier
     * @return the version directory path in working directory.
     */
    public static String getVersionDirPathInWorkingDir(final String basePath, final String versionname, final String resourceId) {
        // Parts are joined as given, with no checks. For example, "/work", "1.0", "res1" gives
        // "/work/res1/1.0" on a "/" separator. A null part appears as "null".
        return basePath + File.separator + resourceId + File.separator + versionname;
    }


    /**
     * This method will be used to generate a file path in working directory,
     * in the format versionDirPath + / + fileName.
     *
     * @param basePath base path for working directory
     * @param versionname name of version
     * @param resourceId artifact set identifier
     * @param fileName file name
     * @return basePath + / + resourceId + / + versionname + / + fileName.
     */
    public static String getFilePathInWorkingDir(final String basePath, final String versionname, final String resourceId, final String fileName) {
        // For example, file "a.txt" under "/work/res1/1.0" gives "/work/res1/1.0/a.txt".
        final String versionPath = getVersionDirPathInWorkingDir(basePath, versionname, resourceId);
        return versionPath + File.separator + fileName;
    }

    /**
     * This method will be used to generate version directory path in repository,
     * in the format basePath + / + componentName + / + versionName.
     *
     * @param basePath base path for repository
     * @param componentName name of artifact
     * @param versionName version of artifact
     * @return the version directory path in repository.
     */
    public static String getVersionDirPathInRepository(final String basePath, final String componentName, final String versionName) {
        // The component comes before the version. For example, "/repo", "comp", "1.0" gives
        // "/repo/comp/1.0".
        return basePath + File.separator + componentName + File.separator + versionName;
    }

    /**
     * This method will be used to generate a file path in repository,
     * in the format repoDirVersionDirPath + / + fileName.
     *
     * @param basePath base path for repository
     * @param componentName name of artifact
     * @param versionName version of artifact
     * @param fileName file name
     * @return basePath + / + componentName + / + versionName + / + fileName.
     */
    public static String getFilePathInRepository(final String basePath, final String componentName, final String versionName, final String fileName) {
        final String repoDirVersionDirPath = getVersionDirPathInRepository(basePath, componentName, versionName);
        return repoDirVersionDirPath + File.separator + fileName;
    }


    /**
     * Deletes the given directory with its content if it exists.
     *
     * @param workdir working directory
     * @throws IOException if the directory cannot be deleted
     */
    public static void cleanDir(final String workdir) throws IOException {
        File versionWorkingDirectory = new File(workdir);
        // A missing path or a plain file is left alone, and no exception is thrown.
        if (versionWorkingDirectory.exists() && versionWorkingDirectory.isDirectory()) {
            FileUtils.deleteDirectory(versionWorkingDirectory);
        }
    }


    /**
     * Check if a directory exists.
     *
     * @param directoryPath path to directory to check
     * @return true if the directory exists
     */
    public static boolean directoryExist(final String directoryPath) {
        File defaultTemplateFile = new File(directoryPath);
        return defaultTemplateFile.exists() && defaultTemplateFile.isDirectory();
    }


    /**
     * This method will be used to generate version package path in deploy base path. Version will be the package.
     * it is a format that basePathToVersion = basePath + deploy + resourceId + componentName + versionName constructed.
     *
     * @param basePath base path for deploy directory
     * @param resourceId artifact set identifier which version belongs to
     * @param componentName name of artifact
     * @param versionName version of artifact
     * @param compatible flag to fall back to the path without resourceId if the path with it does not exist
     * @return the compatible version package path in deploy path
     */
    public static String getVersionPathInDeployBasePath(final String basePath, final String resourceId, final String componentName, final String versionName, boolean compatible) {
        String basePathToVersion;
        basePathToVersion = basePath + File.separator + "deploy" + File.separator + resourceId + File.separator + componentName + File.separator + versionName;
        // The fallback path is used only when compatible is true and the resourceId path is not an
        // existing directory. The fallback itself is not checked. For example, "/base", "r1", "c",
        // "v" gives "/base/deploy/r1/c/v", or else "/base/deploy/c/v".
        if (compatible && (!directoryExist(basePathToVersion))) {
            basePathToVersion = basePath + File.separator + "deploy" + File.separator + componentName + File.separator + versionName;
        }
        return basePathToVersion;
    }


    /**
     * This method will be used to generate component path in deploy base path.
     * it is a format that basePathToComponent = basePath + /deploy + / + resourceId + / + componentName,
     * where resourceId is left out if it is null or empty.
     *
     * @param basePath base path for deploy directory
     * @param resourceId artifact set identifier
     * @param componentName name of artifact
     * @return the component path in deploy path
     */
    public static String getComponentPathInDeployBasePath(final String basePath, final String resourceId, final String componentName) {
        String basePathToComponent;
        // A whitespace-only resourceId is also left out of the path.
        if (GenericHelper.isNullOrEmpty(resourceId)) {
            basePathToComponent = basePath + File.separator + "deploy" + File.separator + componentName;
        } else {
            basePathToComponent = basePath + File.separator + "deploy" + File.separator + resourceId + File.separator + componentName;
        }
        return basePathToComponent;
    }
}
