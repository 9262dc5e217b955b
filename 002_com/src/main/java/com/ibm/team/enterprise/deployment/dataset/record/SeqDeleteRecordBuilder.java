package com.ibm.team.enterprise.deployment.dataset.record;

/**
 * Builds a SEQ DELETE record.
 */
public class SeqDeleteRecordBuilder extends DatasetRecordBuilder {

	public SeqDeleteRecordBuilder() {
		super("SEQ", "DELETE");
	}

}
