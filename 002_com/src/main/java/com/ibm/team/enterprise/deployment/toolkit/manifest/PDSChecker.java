/*
 * Lists the partitioned dataset members named in a working directory's deploy manifest that
 * already exist on the system. It reads the manifest with its container mapper and skips deleted
 * containers and non-PDS containers. Each remaining resource is turned into a "TARGET(MEMBER)"
 * name, which is kept only if DatasetHelper finds it. The result keeps container order, then
 * resource order.
 */
package com.ibm.team.enterprise.deployment.toolkit.manifest;

import com.ibm.jzos.ZFileException;
import com.ibm.urbancode.zos.dataset.util.DatasetHelper;
import com.ibm.urbancode.zos.deploy.xml.utils.Container;
import com.ibm.urbancode.zos.deploy.xml.utils.PackageManifest;
import com.ibm.urbancode.zos.deploy.xml.utils.Resource;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.stream.XMLStreamException;

public class PDSChecker {

	private final static String OPEN_PARENTHESIS = "(";
	private final static String CLOSED_PARENTHESIS = ")";
	private final String manifestFilePath;
	private final String containerMapperFilePath;

	public PDSChecker(String componentVersionWorkingDir) {
		manifestFilePath = componentVersionWorkingDir+File.separator+"packageManifest_deploy.xml";
		containerMapperFilePath = componentVersionWorkingDir+File.separator+"containerMapper.xml";
	}

	public List<String> getListOfExistingPdsMembers() throws IOException, XMLStreamException {
		PackageManifest manifest = PackageManifest.from(manifestFilePath, containerMapperFilePath);
		return manifest.getContainers().stream()
						.filter(container -> !container.isDeleted())
						.filter(Container::isPds)
						.flatMap(pdsContainer -> getExistingPDSMembers(pdsContainer).stream())
						.collect(Collectors.toList());
	}

	private List<String> getExistingPDSMembers(Container pdsContainer) {
		return pdsContainer.getResources().stream()
						.map(member -> getTargetPdsWithEnclosedMember(pdsContainer, member))
						.filter(this::isPDSMemberExist)
						.collect(Collectors.toList());
	}

	/**
	 * E.g. target "A.B.LOAD" and member "PGM1" give "A.B.LOAD(PGM1)".
	 */
	private String getTargetPdsWithEnclosedMember(Container pdsContainer, Resource member) {
		return pdsContainer.getTargetContainerName()+OPEN_PARENTHESIS+member.getName()+CLOSED_PARENTHESIS;
	}

	/**
	 * A ZFileException is wrapped unchecked so it can leave the stream lambda; it aborts the whole
	 * listing instead of counting as absent.
	 */
	private boolean isPDSMemberExist(String pdsMember) {
		try {
			return DatasetHelper.isDatasetExist(pdsMember);
		} catch (ZFileException e) { throw new RuntimeException(e); }
	}

}
