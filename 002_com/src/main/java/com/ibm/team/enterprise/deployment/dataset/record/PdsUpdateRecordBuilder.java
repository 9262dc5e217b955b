package com.ibm.team.enterprise.deployment.dataset.record;

/**
 * Builds a PDS UPDATE record.
 */
public class PdsUpdateRecordBuilder extends DatasetRecordBuilder {

	public PdsUpdateRecordBuilder() {
		super("PDS", "UPDATE");
	}

}
