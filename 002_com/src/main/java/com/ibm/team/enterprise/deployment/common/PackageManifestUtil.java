/*
 * Collects the distinct directory paths named by a package manifest's directory containers. Each
 * path is made to start with the platform file separator before it goes into the set.
 */
package com.ibm.team.enterprise.deployment.common;

import com.ibm.urbancode.zos.deploy.xml.utils.Container;
import com.ibm.urbancode.zos.deploy.xml.utils.PackageManifest;

import java.io.File;
import java.util.Set;
import java.util.stream.Collectors;

public class PackageManifestUtil {

	private static final String SLASH = File.separator;

	public static Set<String> getAllDeployHFSFiles(PackageManifest packageManifest) {
		return packageManifest.getContainers()
				.stream()
				.filter(Container::isDirectory)
				.map(Container::getSourceContainerName)
				.map(PackageManifestUtil::getSlashPrefixedDirName)
				.collect(Collectors.toSet());
	}

	private static String getSlashPrefixedDirName(String dirName) {
		// The separator is added only when it is missing, so "bin" and "/bin" both become "/bin"
		// on Unix and end up as one set entry.
		return dirName.startsWith(SLASH) ? dirName : SLASH + dirName;
	}

}
