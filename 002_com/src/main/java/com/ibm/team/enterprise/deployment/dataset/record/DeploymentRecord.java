/*
 * Turns the dataset containers of a package manifest into semicolon-separated deployment records.
 * generateRecordsFrom skips containers that are not datasets, then routes each one by two tests:
 * whether it is marked deleted, and whether it is sequential or partitioned. A deleted sequential
 * container yields one record naming its target. A deleted partitioned container yields one record
 * per resource, each naming the member. A container that is not deleted yields one record pairing
 * its temporary source dataset with its target. The typed builders supply the values that the
 * constructor copies.
 */
package com.ibm.team.enterprise.deployment.dataset.record;

import com.ibm.urbancode.zos.deploy.xml.utils.Container;
import com.ibm.urbancode.zos.deploy.xml.utils.PackageManifest;
import com.ibm.urbancode.zos.deploy.xml.utils.Resource;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class DeploymentRecord implements DatasetRecord {

	private static final String SEMICOLON 	= ";";

	private final String dsnType;
	private final String action;
	private final String sourceDsn;
	private final String targetDsn;
	private final String member;

	/**
	 * dsnType and action are stored as their toString text, so getRecord joins only plain strings.
	 */
	public DeploymentRecord(DatasetRecordBuilder datasetRecordBuilder) {
		this.dsnType = datasetRecordBuilder.getDsnType().toString();
		this.action = datasetRecordBuilder.getAction().toString();
		this.sourceDsn = datasetRecordBuilder.getSourceDsn();
		this.targetDsn = datasetRecordBuilder.getTargetDsn();
		this.member = datasetRecordBuilder.getMember();
	}

	public String getRecord() {
		// The field order is fixed as type;action;source;target;member, which is five fields
		// joined by four semicolons.
		return dsnType + SEMICOLON + action + SEMICOLON + sourceDsn + SEMICOLON + targetDsn + SEMICOLON + member;
	}

	/**
	 * The map is keyed by source container name and gives the temporary dataset for each
	 * container. It is read only for containers that are not marked deleted.
	 */
	public static List<DatasetRecord> generateRecordsFrom(PackageManifest packageManifest, Map<String, String> sourceTempDsnMap) {
		return packageManifest.getContainers()
				.stream()
				.filter(Container::isDataset)
				.flatMap(container -> getDeploymentRecords(container, sourceTempDsnMap))
				.collect(Collectors.<DatasetRecord>toList());
	}

	private static Stream<DeploymentRecord> getDeploymentRecords(Container container, Map<String, String> sourceTempDsnMap) {
		if (container.isDeleted()) {
			return getDeleteRecords(container);
		} else {
			return getUpdateRecord(container, sourceTempDsnMap);
		}
	}

	private static Stream<DeploymentRecord> getDeleteRecords(Container container) {
		if (container.isSequential()) {
			String targetDataset = container.getTargetContainerName();
			return Stream.of(getSeqDeleteRecord(targetDataset));
		} else {
			return getPdsDeleteRecords(container);
		}
	}

	private static Stream<DeploymentRecord> getPdsDeleteRecords(Container container) {
		String targetDsn = container.getTargetContainerName();
		// Every resource gives one record, and all of them share the container's target. A
		// partitioned container with no resources gives no records at all.
		return container.getResources().stream().map(resource ->
				getPdsMemberDeleteRecord(resource, targetDsn));
	}

	private static Stream<DeploymentRecord> getUpdateRecord(Container container, Map<String, String> sourceTempDsnMap) {
		// A container that is not deleted gives exactly one record of either kind. The partitioned
		// update is built without a member name.
		String sourceDsn = sourceTempDsnMap.get(container.getSourceContainerName());
		String targetDsn = container.getTargetContainerName();

		if (container.isSequential()) {
			return Stream.of(getSeqUpdateRecord(sourceDsn, targetDsn));
		} else {
			return Stream.of(getPdsUpdateRecord(sourceDsn, targetDsn));
		}
	}

	private static DeploymentRecord getSeqUpdateRecord(String sourceDataset, String targetDataset) {
		return new SeqUpdateRecordBuilder()
				.withSourceDsn(sourceDataset)
				.withTargetDsn(targetDataset)
				.build();
	}

	private static DeploymentRecord getPdsUpdateRecord(String sourceDataset, String targetDataset) {
		return new PdsUpdateRecordBuilder()
				.withSourceDsn(sourceDataset)
				.withTargetDsn(targetDataset)
				.build();
	}

	private static DeploymentRecord getSeqDeleteRecord(String targetDataset) {
		return new SeqDeleteRecordBuilder()
				.withTargetDsn(targetDataset)
				.build();
	}

	private static DeploymentRecord getPdsMemberDeleteRecord(Resource resource, String targetDsn) {
		return new PdsDeleteRecordBuilder()
				.withTargetDsn(targetDsn)
				.withMember(resource.getName())
				.build();
	}

}
