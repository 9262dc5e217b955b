/*
 * Copies a text file into a new fixed-block sequential dataset of 80-byte records. convert() opens
 * the file, allocates and catalogs a dataset sized from the file, then writes each line as one
 * blank-padded record. Any exception in these steps triggers deletion of the target dataset before
 * the exception is rethrown, so a failed copy does not leave a partial dataset behind.
 */
package com.ibm.torrotix.zos.dataset.util;

import com.ibm.jzos.RecordWriter;
import com.ibm.jzos.ZFile;
import com.ibm.jzos.ZUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class RexxFileToDatasetConvertor
{
    private static final int DATASET_LRECL = 80;

    private final String filePath;
    private final String dataset;

    public RexxFileToDatasetConvertor(String filePath, String dataset)
    {
        this.filePath = filePath;
        this.dataset = dataset;
    }

    public void convert() throws IOException
    {
        // The catch also covers failure to open the file, which happens before createDataset runs,
        // so deleteDataset can be called for a dataset not yet allocated.
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(filePath)))
        {
            createDataset();
            writeRexxLinesToDataset(bufferedReader);
        }
        catch (Exception e)
        {
            DatasetHelper.deleteDataset(dataset);
            // Rethrowing the caught Exception fits the IOException clause because the try body
            // throws only IOException or unchecked exceptions.
            throw e;
        }
    }

    private void createDataset()
    {
        // Primary and secondary extents both use the track count derived from the file.
        int spaceInTracks = DatasetHelper.determineDatasetSpace(filePath);
        int BLOCK_SIZE = DATASET_LRECL * 10;

        // The name is already fully qualified (the writer opens it quoted), so no HLQ is prepended.
        String fullyQualifiedDsn = ZFile.getFullyQualifiedDSN("'" + dataset + "'", true);
        String targetDD = ZFile.allocDummyDDName();

        StringBuilder bpxwdynAllocCmd = new StringBuilder();
        bpxwdynAllocCmd.append("alloc fi(").append(targetDD).append(") ")
                .append("da(").append(fullyQualifiedDsn).append(") ")
                .append("dsorg(ps) ").append("lrecl(").append(DATASET_LRECL).append(") ")
                .append("recfm(f,b) ").append("tracks ").append("space(").append(spaceInTracks)
                .append(",").append(spaceInTracks).append(") ")
                .append("blksize(").append(BLOCK_SIZE).append(") ")
                .append("reuse new catalog ").append("msg(wtp)");

        ZFile.bpxwdyn(bpxwdynAllocCmd.toString());
        ZFile.bpxwdyn("free fi(" + targetDD + ") msg(wtp)");
    }

    private void writeRexxLinesToDataset(BufferedReader bufferedReader) throws IOException
    {
        RecordWriter recordWriter = null;
        try
        {
            recordWriter = RecordWriter.newWriter(ZFile.getSlashSlashQuotedDSN(dataset, true), 1);
            String line;
            int lineCount = 0;
            while ((line = bufferedReader.readLine()) != null)
            {
                writeRecord(recordWriter, line, lineCount++);
            }
        }
        finally
        {
            if (recordWriter != null)
            {
                recordWriter.flush();
                recordWriter.close();
            }
        }
    }

    private void writeRecord(RecordWriter recordWriter, String line, int lineNo) throws IOException
    {
        String record = String.format("%-" + DATASET_LRECL + "s", line);
        byte recBuf[] = record.getBytes(ZUtil.getDefaultPlatformEncoding());
        // The check runs on encoded bytes after padding, so a line over 80 characters, or one
        // whose encoding needs extra bytes, is rejected rather than truncated.
        if (recBuf.length > DATASET_LRECL)
        {
            throw new DatasetLreclException(" [ERROR] Line number " + lineNo
                    + " in input text exceeds available record length of dataset " + DATASET_LRECL);
        }

        recordWriter.write(recBuf, 0, recBuf.length);
    }
}
