package com.torrotix.codestation2.common.aggregate;

/**
 * One row of an artifact set's item table: a file path and where its bytes lie in a data blob.
 */
public class AggregateItem {
    private final String path;
    private final boolean metaOnly;
    private final String dataFileName;
    private final long offset;
    private final long length;

    /**
     * @param dataFileName the data blob's id, or ".torrotix-zero" for a file of zero bytes
     */
    public AggregateItem(String path, boolean metaOnly, String dataFileName, long offset, long length) {
        this.path = path;
        this.metaOnly = metaOnly;
        this.dataFileName = dataFileName;
        this.offset = offset;
        this.length = length;
    }

    public String getPath() {
        return path;
    }

    public boolean isMetaOnly() {
        return metaOnly;
    }

    public String getDataFileName() {
        return dataFileName;
    }

    public long getOffset() {
        return offset;
    }

    public long getLength() {
        return length;
    }
}
