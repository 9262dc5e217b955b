/*
 * Creates and fills a fixed-block sequential dataset of 144-byte action records. build() first
 * allocates and catalogs the dataset through BPXWDYN. It then reopens the dataset by its quoted
 * name with a record writer and writes a header line, followed by one line per ActionRecord in
 * list order. Allocation must come first because the writer reaches the dataset through the
 * catalog, not through the DD that allocation used.
 */
package com.ibm.torrotix.zos.dataset.util;

import com.ibm.jzos.RecordWriter;
import com.ibm.jzos.ZFile;
import com.ibm.jzos.ZUtil;

import java.io.IOException;
import java.util.List;

public class ActionDatasetBuilder
{
    public static final int DATASET_LRECL = 144;

    private final List<ActionRecord> actionRecords;
    private final String actionDataset;

    public ActionDatasetBuilder(List<ActionRecord> actionRecords, String actionDataset)
    {
        this.actionRecords = actionRecords;
        this.actionDataset = actionDataset;
    }

    public void build() throws IOException
    {
        createActionDataset();
        loadRecordsIntoActionDataset();
    }

    private void createActionDataset()
    {
        // Ten records per block: 144 * 10 = 1440 bytes, an exact multiple of the record length, as
        // fixed-block format requires.
        int BLOCK_SIZE = DATASET_LRECL * 10;

        // The name is already fully qualified (the writer opens it quoted), so no HLQ is prepended.
        String fullyQualifiedDsn = ZFile.getFullyQualifiedDSN("'" + actionDataset + "'", true);
        String targetDD = ZFile.allocDummyDDName();

        StringBuilder bpxwdynAllocCmd = new StringBuilder();
        bpxwdynAllocCmd.append("alloc fi(").append(targetDD).append(") ")
                .append("da(").append(fullyQualifiedDsn).append(") ").append("reuse ").append("new ")
                .append("dsorg(ps) ").append("lrecl(").append(DATASET_LRECL).append(") ")
                .append("recfm(f,b) ").append("CYL ").append("space(1,1) ")
                .append("blksize(").append(BLOCK_SIZE).append(") ").append("catalog ").append("msg(wtp)");

        ZFile.bpxwdyn(bpxwdynAllocCmd.toString());
        // The DD is released right after allocation; the catalog entry made by 'new ... catalog'
        // keeps the dataset reachable by name for the writer.
        ZFile.bpxwdyn("free fi(" + targetDD + ") msg(wtp)");
    }

    private void loadRecordsIntoActionDataset() throws IOException
    {
        RecordWriter rw = RecordWriter.newWriter(ZFile.getSlashSlashQuotedDSN(actionDataset, true), 1);
        try
        {
            writeHeaderRecord(rw);
            for (ActionRecord actionRecord : actionRecords)
            {
                writeRecord(rw, actionRecord.getRecord());
            }
        }
        finally
        {
            // Flush and close run even when a record is rejected, so records written before the
            // failure stay in the dataset.
            rw.flush();
            rw.close();
        }
    }

    private void writeHeaderRecord(RecordWriter rw) throws IOException
    {
        writeRecord(rw, ActionRecord.getHeader());
    }

    private void writeRecord(RecordWriter rw, String record) throws IOException
    {
        // Length is checked in characters before encoding: a 150-character record throws, while
        // one of exactly 144 passes with no padding.
        if (record.length() > ActionDatasetBuilder.DATASET_LRECL)
        {
            throw new DatasetLreclException("Action record exceeds record length " + DATASET_LRECL);
        }

        // Left-justifies and pads with blanks to exactly 144 characters; a 60-character record
        // gains 84 trailing spaces.
        String formattedLine = String.format("%-" + ActionDatasetBuilder.DATASET_LRECL + "s", record);
        byte buf[] = formattedLine.getBytes(ZUtil.getDefaultPlatformEncoding());
        rw.write(buf, 0, buf.length);
    }
}
