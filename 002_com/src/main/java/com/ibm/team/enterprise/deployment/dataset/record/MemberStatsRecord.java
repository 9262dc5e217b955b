/*
 * Builds semicolon-separated member statistics records for the partitioned containers of a package
 * manifest that are not marked deleted. Each resource of such a container becomes one record. The
 * record holds the temporary dataset name, the member name, the last-modified timestamp, and the
 * user stored under the lastModifiedUserid customer property. A resource lacking either of the
 * last two values produces null, which generateRecords filters out before collecting.
 */
package com.ibm.team.enterprise.deployment.dataset.record;

import com.ibm.urbancode.zos.deploy.xml.utils.Container;
import com.ibm.urbancode.zos.deploy.xml.utils.PackageManifest;
import com.ibm.urbancode.zos.deploy.xml.utils.Resource;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class MemberStatsRecord implements DatasetRecord {

	public static final String RESOURCE_LAST_MODIFIED_USERID = "lastModifiedUserid";

	private static final String SEMICOLON = ";";

	private final String pdsDataset;
	private final String member;
	private final String modifiedTimestamp;
	private final String modifiedUser;

	private MemberStatsRecord(String pdsDataset, String member, String modifiedTimestamp, String modifiedUser) {
		this.pdsDataset = pdsDataset;
		this.member = member;
		this.modifiedTimestamp = modifiedTimestamp;
		this.modifiedUser = modifiedUser;
	}

	public static List<DatasetRecord> generateRecords(PackageManifest manifest, Map<String, String> sourceTempDsnMap) {
		return manifest.getContainers()
				.stream()
				.filter(container -> !container.isDeleted())
				.filter(Container::isPds)
				.flatMap(container -> getStatsForContainerMembers(container, sourceTempDsnMap))
				.filter(Objects::nonNull)
				.collect(Collectors.<DatasetRecord>toList());
	}

	private static Stream<MemberStatsRecord> getStatsForContainerMembers(Container container, Map<String, String> sourceTempDsnMap) {
		// The temporary dataset is looked up once per container, by source container name, and is
		// shared by all of that container's member records.
		String dataset = sourceTempDsnMap.get(container.getSourceContainerName());
		return container.getResources()
				.stream()
				.map(resource -> getMemberStats(resource, dataset));
	}

	/**
	 * Returns null rather than a partial record when either value is absent. For example, a member
	 * with a timestamp but no lastModifiedUserid property is dropped from the output.
	 */
	private static MemberStatsRecord getMemberStats(Resource resource, String dataset) {
		String modifiedUser = resource.getCustomerProperties().get(RESOURCE_LAST_MODIFIED_USERID);
		String modifiedTimestamp = resource.getLastModifiedTimestamp();

		if (modifiedUser != null && modifiedTimestamp != null) {
			return new MemberStatsRecord(dataset, resource.getName(), modifiedTimestamp, modifiedUser);
		}
		return null;
	}

	public String getRecord() {
		// The field order is dataset;member;timestamp;user.
		return pdsDataset + SEMICOLON + member + SEMICOLON + modifiedTimestamp + SEMICOLON + modifiedUser;
	}

}
