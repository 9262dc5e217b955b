package com.ibm.team.enterprise.deployment.dataset.record;

/**
 * Builds a PDS DELETE record.
 */
public class PdsDeleteRecordBuilder extends DatasetRecordBuilder {

	public PdsDeleteRecordBuilder() {
		super("PDS", "DELETE");
	}

}
