/*
 * Copies a local text file into a new cataloged sequential dataset so it can be run by name.
 * convert sizes the dataset in tracks from the file size and allocates it through BPXWDYN. It then
 * frees the DD at once, opens the dataset by name through a JZOS RecordWriter and writes each line
 * of the file as one variable-blocked record in the platform default encoding.
 */
package com.ibm.urbancode.zos.rexx;

import com.ibm.jzos.RecordWriter;
import com.ibm.jzos.ZFile;
import com.ibm.jzos.ZUtil;
import com.ibm.urbancode.zos.common.util.FileHelper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

final class RexxFileToDatasetConvertor {

  /**
   * Record length of the dataset; the block size is ten times this, 1440.
   */
  private static final int DATASET_LRECL = 144;

  private RexxFileToDatasetConvertor() {
    // non-instantiable class
  }

  public static void convert(String filePath, String dataset) throws IOException {
    // The same track count is used for both primary and secondary space.
    int spaceInTracks = FileHelper.getFileSizeInTracks(filePath);
    createDataset(dataset, spaceInTracks);

    try (BufferedReader bufferedReader = new BufferedReader(new FileReader(filePath))) {
      writeRexxLinesToDataset(bufferedReader, dataset);
    }
  }

  private static void createDataset(String dataset, int spaceInTracks) {
    // The name is already fully qualified (the writer opens it quoted), so no HLQ is prepended.
    String fullyQualifiedDsn = ZFile.getFullyQualifiedDSN("'" + dataset + "'", true);
    // The temporary DD exists only to allocate the dataset and is freed right after, leaving the
    // cataloged dataset for the writer to open by name.
    String tempDD = ZFile.allocDummyDDName();

    ZFile.bpxwdyn("alloc fi(" + tempDD + ")" + " da(" + fullyQualifiedDsn + ")" + " dsorg(ps)"
        + " lrecl(" + DATASET_LRECL + ")" + " recfm(v,b) tracks" + " space(" + spaceInTracks + ","
        + spaceInTracks + ")" + " blksize(" + (DATASET_LRECL * 10) + ")" + " reuse new" + " catalog"
        + " msg(wtp)");
    ZFile.bpxwdyn("free fi(" + tempDD + ")" + " msg(wtp)");
  }

  private static void writeRexxLinesToDataset(BufferedReader bufferedReader, String dataset)
      throws IOException {
    String line;
    RecordWriter recordWriter = RecordWriter.newWriter(ZFile.getSlashSlashQuotedDSN(dataset, true), 1);

    try {
      while ((line = bufferedReader.readLine()) != null) {
        // readLine strips the line terminator, so each record holds only the line's text; an empty
        // line becomes a zero-length record.
        byte[] bytes = line.getBytes(ZUtil.getDefaultPlatformEncoding());
        recordWriter.write(bytes, 0, bytes.length);
      }
    } finally {
      // Closing in finally releases the dataset even when a read or write fails partway.
      recordWriter.close();
    }
  }
}
