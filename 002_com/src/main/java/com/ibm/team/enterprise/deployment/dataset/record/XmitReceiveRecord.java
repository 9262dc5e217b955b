/*
 * Holds one comma-separated record of a binary file name, its size in bytes and its target
 * dataset, for example pkg.bin,4096,HLQ.TARGET.
 */
package com.ibm.team.enterprise.deployment.dataset.record;

public class XmitReceiveRecord implements DatasetRecord {

	private static final String COMMA = ",";
	private final String binFile;
	private final long binFileSizeInBytes;
	private final String targetDsn;

	public XmitReceiveRecord(String binFile, long binFileSizeInBytes, String targetDsn) {
		this.binFile = binFile;
		this.binFileSizeInBytes = binFileSizeInBytes;
		this.targetDsn = targetDsn;
	}


	@Override
	public String getRecord() {
		return binFile + COMMA + binFileSizeInBytes + COMMA + targetDsn;
	}
}
