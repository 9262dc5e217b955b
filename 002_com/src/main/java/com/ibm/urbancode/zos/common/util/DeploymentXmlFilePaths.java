/*
 * Holds four XML file paths as public, mutable static fields shared across the process; each stays
 * null until a caller assigns it.
 */
package com.ibm.urbancode.zos.common.util;

public class DeploymentXmlFilePaths {

    public static String packageManifestFileDeployNamePath;
    public static String containerMapperXmlFilePath;
    public static String containerMapperHFSXmlFilePath;
    public static String originalPackageManifestFileNamePath;

    private DeploymentXmlFilePaths() { }

}
