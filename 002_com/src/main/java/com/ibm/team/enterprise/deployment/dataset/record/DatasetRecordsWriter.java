/*
 * Allocates a new variable-blocked sequential dataset, one cylinder primary and one secondary,
 * then writes each record's text as one record in list order through a JZOS RecordWriter.
 */
package com.ibm.team.enterprise.deployment.dataset.record;

import com.ibm.jzos.RecordWriter;
import com.ibm.jzos.ZFile;
import com.ibm.jzos.ZUtil;
import com.ibm.urbancode.zos.dataset.alloc.AllocGenericCommandBuilder;

import java.io.IOException;
import java.util.List;

/**
 * Allocates a new variable-blocked sequential dataset and writes one record per dataset record, in list order.
 */
public final class DatasetRecordsWriter {

	/**
	 * Used both as the lrecl and as the block argument of withSpaceUnit, but with CYLINDERS the
	 * builder drops that block value.
	 */
	private static final String RECORD_LENGTH = "1024";

	private DatasetRecordsWriter() {
	}

	public static void write(List<DatasetRecord> datasetRecords, String dataset) throws IOException {
		// Allocation comes first because the writer then opens the dataset this call has just
		// created as new and cataloged.
		new AllocGenericCommandBuilder(dataset)
				.withDsOrg("PS")
				.withRecordFormat("VB")
				.withRecordLength(RECORD_LENGTH)
				.withSpace("1", "1")
				.withSpaceUnit("CYLINDERS", RECORD_LENGTH)
				.build()
				.allocate();

		RecordWriter recordWriter = RecordWriter.newWriter(ZFile.getSlashSlashQuotedDSN(dataset, true), 1);
		try {
			for (DatasetRecord datasetRecord : datasetRecords) {
				// The byte length after encoding, not the character count, is what gets written.
				byte[] bytes = datasetRecord.getRecord().getBytes(ZUtil.getDefaultPlatformEncoding());
				recordWriter.write(bytes, 0, bytes.length);
			}
		} finally {
			// Closed in finally so the dataset is released even when a write throws.
			recordWriter.close();
		}
	}

}
