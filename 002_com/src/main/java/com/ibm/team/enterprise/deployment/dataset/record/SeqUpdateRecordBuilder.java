package com.ibm.team.enterprise.deployment.dataset.record;

/**
 * Builds a SEQ UPDATE record.
 */
public class SeqUpdateRecordBuilder extends DatasetRecordBuilder {

	public SeqUpdateRecordBuilder() {
		super("SEQ", "UPDATE");
	}

}
