/*
 * Collects the fields of one deployment record through chained with-calls, while the subclass
 * constructor fixes the dataset type and action for the life of the builder. build hands the
 * builder itself to a new DeploymentRecord.
 */
package com.ibm.team.enterprise.deployment.dataset.record;

/**
 * Builds a deployment record; each subclass fixes the dataset type (PDS or SEQ) and the action (UPDATE or DELETE).
 */
public abstract class DatasetRecordBuilder {

	private final String dsnType;
	private final String action;
	/**
	 * Source, target and member start as null and stay null unless their with-call is made.
	 */
	private String sourceDsn;
	private String targetDsn;
	private String member;

	protected DatasetRecordBuilder(String dsnType, String action) {
		this.dsnType = dsnType;
		this.action = action;
	}

	public String getDsnType() {
		return dsnType;
	}

	public String getAction() {
		return action;
	}

	public String getSourceDsn() {
		return sourceDsn;
	}

	public String getTargetDsn() {
		return targetDsn;
	}

	public String getMember() {
		return member;
	}

	/**
	 * Each with-call returns this so calls can be chained; a second call replaces the earlier
	 * value.
	 */
	public DatasetRecordBuilder withSourceDsn(String sourceDsn) {
		this.sourceDsn = sourceDsn;
		return this;
	}

	public DatasetRecordBuilder withTargetDsn(String targetDsn) {
		this.targetDsn = targetDsn;
		return this;
	}

	public DatasetRecordBuilder withMember(String member) {
		this.member = member;
		return this;
	}

	/**
	 * Can be called more than once; each call makes a new record from the builder's values at that
	 * moment.
	 */
	public DeploymentRecord build() {
		return new DeploymentRecord(this);
	}

}
