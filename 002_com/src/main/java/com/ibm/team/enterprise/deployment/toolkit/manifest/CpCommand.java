/*
 * Generates one z/OS UNIX cp shell command per non-deleted dataset container. Each command copies
 * the container's files into the temporary dataset mapped to its source container name. The copy
 * flag comes from the container's copyType when it has one. Otherwise the flag is inferred from
 * keywords in its deployType.
 */
package com.ibm.team.enterprise.deployment.toolkit.manifest;

import com.ibm.urbancode.zos.deploy.xml.utils.Container;
import com.ibm.urbancode.zos.deploy.xml.utils.CopyType;
import com.ibm.urbancode.zos.deploy.xml.utils.PackageManifest;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class CpCommand {

	private static final String LOAD = "LOAD";
	private static final String DBRM = "DBRM";
	private static final String OBJ = "OBJ";

	private static final String ASTERISK = "*";

	/**
	 * Covers the three copy types that determineCopyTypeFromDeployType can return, so every
	 * derived type finds a flag here.
	 */
	private static final Map<CopyType, String> copyTypeToCpFlagMap = new HashMap<CopyType, String>() {{
		put(CopyType.EXEC, "-XI");
		put(CopyType.BINARY, "-B");
		put(CopyType.TEXT, "-T");
	}};

	private CpCommand() {
	}

	public static List<String> generateCommands(PackageManifest manifest, Map<String, String> sourceTempDsnMap) {
		return manifest.getContainers()
				.stream()
				.filter(container -> !container.isDeleted())
				.filter(Container::isDataset)
				.map(container -> getCpCommand(container, sourceTempDsnMap))
				.collect(Collectors.<String>toList());
	}

	private static String getCpCommand(Container container, Map<String, String> sourceTempDsnMap) {
		CopyType copyType = determineCopyType(container);
		String cpFlag = copyTypeToCpFlagMap.get(copyType);
		String sourceFile = getSourceFile(container);
		String targetDataset = sourceTempDsnMap.get(container.getSourceContainerName());

		return String.format("cp %s %s \"//'%s'\"", cpFlag, sourceFile, targetDataset);
	}

	private static CopyType determineCopyType(Container container) {
		CopyType copyType = container.getCopyType();
		if (copyType != null) {
			return copyType;
		}

		// Without an explicit copyType, derive it from the deployType
		String deployType = container.getDeployType();
		if (deployType == null) {
			// If neither attribute is present, the whole command generation fails rather than
			// skipping the container.
			throw new RuntimeException(" Attributes copyType (or) deployType not found for container " + container.getSourceContainerName());
		}

		copyType = determineCopyTypeFromDeployType(deployType);
		return copyType;
	}

	private static CopyType determineCopyTypeFromDeployType(String deployType) {
		// Matching ignores case and looks for substrings, and LOAD is tested first. So "loadobj"
		// becomes EXEC, "DBRM" becomes BINARY, and anything else, such as "COBOL", becomes TEXT.
		deployType = deployType.toUpperCase();
		if (deployType.contains(LOAD)) {
			return CopyType.EXEC;
		} else if (deployType.contains(DBRM) || deployType.contains(OBJ)) {
			return CopyType.BINARY;
		}
		return CopyType.TEXT;
	}

	private static String getSourceFile(Container container) {
		if (container.isSequential()) {
			return container.getSourceContainerName();
		} else {
			// A partitioned container copies every file in its directory through the * glob. A
			// sequential container copies the single file with the container's name.
			return container.getSourceContainerName() + File.separator + ASTERISK;
		}
	}

}
