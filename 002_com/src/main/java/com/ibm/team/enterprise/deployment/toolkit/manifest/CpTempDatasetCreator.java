/*
 * Allocates temporary datasets for a package manifest's non-deleted dataset containers, sizing
 * each from the files in its working directory. create builds a single-use instance holding the
 * manifest, the component version working directory and the source-to-temporary dataset map. It
 * then streams the qualifying containers, turns each into an allocator, and allocates them in
 * manifest order. Record organisation, length, block size, format and library type come from each
 * container's customer properties. The first allocation failure stops the run with an unchecked
 * exception.
 */
package com.ibm.team.enterprise.deployment.toolkit.manifest;

import com.ibm.jzos.ZFileException;
import com.ibm.urbancode.zos.common.util.FileHelper;
import com.ibm.urbancode.zos.dataset.alloc.AllocGenericCommandBuilder;
import com.ibm.urbancode.zos.dataset.alloc.DatasetAllocator;
import com.ibm.urbancode.zos.deploy.xml.utils.Container;
import com.ibm.urbancode.zos.deploy.xml.utils.PackageManifest;

import java.io.File;
import java.util.Map;

public final class CpTempDatasetCreator {

	private static final String SYS_ID_RECLN = "SYS.id.RECLN";
	private static final String SYS_ID_RECFM = "SYS.id.RECFM";
	private static final String SYS_ID_RECORG = "SYS.id.RECORG";
	private static final String SYS_ID_BLKSZ = "SYS.id.BLKSZ";
	private static final String SYS_ID_LIBTYPE = "SYS.id.LIBTYPE";

	private static final String TRACKS = "TRACKS";
	private static final String PDSE = "PDSE";
	private static final String LIBRARY = "LIBRARY";
	private static final String PDS = "PDS";

	private static final int BUFFER_TRACKS = 10;
	private static final int BUFFER_DIR_BLOCKS = 1;
	private static final int MEMBERS_PER_DIR_BLOCK = 6;

	private final PackageManifest packageManifest;
	private final String componentVersionWorkingDir;
	private final Map<String, String> sourceTempDsnMap;

	private CpTempDatasetCreator(PackageManifest packageManifest, String componentVersionWorkingDir, Map<String, String> sourceTempDsnMap) {
		this.packageManifest = packageManifest;
		this.componentVersionWorkingDir = componentVersionWorkingDir;
		this.sourceTempDsnMap = sourceTempDsnMap;
	}

	public static void create(PackageManifest packageManifest, String componentVersionWorkingDir, Map<String, String> sourceTempDsnMap) {
		CpTempDatasetCreator cpTempDatasetCreator = new CpTempDatasetCreator(packageManifest, componentVersionWorkingDir, sourceTempDsnMap);
		cpTempDatasetCreator.createDatasets();
	}

	private void createDatasets() {
		packageManifest.getContainers()
				.stream()
				.filter(container -> !container.isDeleted())
				.filter(Container::isDataset)
				.map(container -> getDatasetAllocator(container, componentVersionWorkingDir))
				.forEach(this::allocateDataset);
	}

	/**
	 * The temporary dataset name comes from the map, keyed by source container name. The same
	 * track count is passed as both primary and secondary space.
	 */
	private DatasetAllocator getDatasetAllocator(Container container, String componentVersionWorkingDir) {
		Map<String, String> containerProperties = container.getCustomerProperties();
		int directoryBlocks = getDirectoryBlocks(container, componentVersionWorkingDir);
		String dsnType = getDsnType(container);
		String spaceInTracks = getSpaceInTracks(container, componentVersionWorkingDir);
		String tempDataset = sourceTempDsnMap.get(container.getSourceContainerName());


		return new AllocGenericCommandBuilder(tempDataset)
				.withDsOrg(containerProperties.get(SYS_ID_RECORG))
				.withRecordLength(containerProperties.get(SYS_ID_RECLN))
				.withBlockSize(containerProperties.get(SYS_ID_BLKSZ))
				.withSpace(spaceInTracks, spaceInTracks)
				.withSpaceUnit(TRACKS, containerProperties.get(SYS_ID_RECLN))
				.withRecordFormat(containerProperties.get(SYS_ID_RECFM))
				.withDatasetType(dsnType)
				.withDirectoryBlocks(String.valueOf(directoryBlocks))
				.build();
	}

	/**
	 * Sequential datasets get no directory blocks. For a partitioned dataset, the member count is
	 * the number of files in its working directory, at six members per block plus one spare. For
	 * example, 13 files give 13/6 = 2, plus 1 = 3 blocks, and an empty directory still gets 1.
	 */
	private int getDirectoryBlocks(Container container, String componentVersionWorkingDir) {
		if (container.isSequential()) {
			return 0;
		}
		String sourceContainer = container.getSourceContainerName();
		String containerDir = componentVersionWorkingDir + File.separator + sourceContainer;
		int totalMembers = FileHelper.getNumberOfFiles(containerDir);
		return (totalMembers / MEMBERS_PER_DIR_BLOCK) + BUFFER_DIR_BLOCKS;
	}

	private String getDsnType(Container container) {
		if (container.isSequential()) {
			// Sequential containers get an empty dataset type instead of PDS or LIBRARY.
			return "";
		}
		String libraryType = container.getCustomerProperties().get(SYS_ID_LIBTYPE);
		// The value is trimmed but compared case-sensitively. So "PDSE " allocates a LIBRARY,
		// while "pdse" or any other value falls back to PDS.
		if (libraryType.trim().equals(PDSE)) {
			return LIBRARY;
		} else {
			return PDS;
		}
	}

	private String getSpaceInTracks(Container container, String componentVersionWorkingDir) {
		String containerDirectory = componentVersionWorkingDir + File.separator + container.getSourceContainerName();
		// The container's working directory is measured in tracks before the buffer is added. For
		// example, files taking 25 tracks request 35.
		int spaceInTracks = FileHelper.getDirectorySizeInTracks(containerDirectory) + BUFFER_TRACKS;
		// Provide 10 tracks as a buffer
		return String.valueOf(spaceInTracks);
	}

	private void allocateDataset(DatasetAllocator datasetAllocator) {
		try {
			datasetAllocator.allocate();
		} catch (ZFileException e) {
			// The checked ZFileException is wrapped because forEach cannot throw checked
			// exceptions. The exception ends the stream, so containers after the failing one are
			// not allocated.
			throw new RuntimeException(e);
		}
	}

}
