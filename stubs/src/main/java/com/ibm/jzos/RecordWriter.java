// Stand-in for the JZOS RecordWriter: writes each record as one line of a dataset file under the JZOS root.
package com.ibm.jzos;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class RecordWriter {

    /** Flag bit that opens the dataset for append (DISP=MOD); without it the dataset is rewritten. */
    private static final int FLAG_DISP_MOD = 8;

    private final String dsn;
    private final OutputStream out;

    private RecordWriter(String dsn, OutputStream out) {
        this.dsn = dsn;
        this.out = out;
    }

    public static RecordWriter newWriter(String name, int flags) throws ZFileException {
        String dsn = ZFile.resolve(name);
        try {
            if (!ZFile.fileOf(ZFile.base(dsn)).exists()) {
                throw new IOException("data set not found");
            }
            return new RecordWriter(dsn, new BufferedOutputStream(
                    new FileOutputStream(ZFile.fileOf(dsn), (flags & FLAG_DISP_MOD) != 0)));
        }
        catch (IOException e) {
            throw new ZFileException("open failed: " + name, dsn, e.getMessage());
        }
    }

    public void write(byte[] buf, int offset, int len) throws ZFileException {
        try {
            out.write(buf, offset, len);
            // This stub ends each record with a newline so the dataset file reads back as lines;
            // JZOS writes the bytes as one record with no delimiter.
            out.write('\n');
        }
        catch (IOException e) {
            throw new ZFileException("write failed", dsn, e.getMessage());
        }
    }

    public void flush() throws ZFileException {
        try {
            out.flush();
        }
        catch (IOException e) {
            throw new ZFileException("flush failed", dsn, e.getMessage());
        }
    }

    public void close() throws ZFileException {
        try {
            out.close();
        }
        catch (IOException e) {
            throw new ZFileException("close failed", dsn, e.getMessage());
        }
    }
}
