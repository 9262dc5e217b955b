package com.ibm.urbancode.zos.dataset.alloc;

/**
 * Builds the BPXWDYN keywords that allocate a new cataloged dataset; a null or empty value leaves its keyword out.
 */
public class AllocGenericCommandBuilder {

    private static final String TRACKS = "TRACKS";
    private static final String CYLINDERS = "CYLINDERS";

    private final String datasetName;
    private final StringBuilder keywords = new StringBuilder();

    public AllocGenericCommandBuilder(String datasetName) {
        this.datasetName = datasetName;
    }

    public AllocGenericCommandBuilder withDsOrg(String dsOrg) {
        return add("dsorg", dsOrg);
    }

    public AllocGenericCommandBuilder withRecordLength(String recordLength) {
        return add("lrecl", recordLength);
    }

    public AllocGenericCommandBuilder withBlockSize(String blockSize) {
        return add("blksize", blockSize);
    }

    public AllocGenericCommandBuilder withSpace(String primary, String secondary) {
        return add("space", primary + "," + secondary);
    }

    /**
     * TRACKS and CYLINDERS allocate in tracks or cylinders; any other unit in blocks of the record length.
     */
    public AllocGenericCommandBuilder withSpaceUnit(String spaceUnit, String recordLength) {
        if (TRACKS.equalsIgnoreCase(spaceUnit)) {
            keywords.append(" tracks");
            return this;
        }
        if (CYLINDERS.equalsIgnoreCase(spaceUnit)) {
            keywords.append(" cyl");
            return this;
        }
        return add("block", recordLength);
    }

    /**
     * "FB" and "F,B" both give recfm(F,B).
     */
    public AllocGenericCommandBuilder withRecordFormat(String recordFormat) {
        return add("recfm", recordFormat == null || recordFormat.contains(",")
                ? recordFormat : String.join(",", recordFormat.trim().split("")));
    }

    /**
     * PDS or LIBRARY (PDSE); "" for a sequential dataset.
     */
    public AllocGenericCommandBuilder withDatasetType(String datasetType) {
        return add("dsntype", datasetType);
    }

    public AllocGenericCommandBuilder withDirectoryBlocks(String directoryBlocks) {
        return "0".equals(directoryBlocks) ? this : add("dir", directoryBlocks);
    }

    public DatasetAllocator build() {
        return new DatasetAllocator(datasetName, keywords.toString());
    }

    private AllocGenericCommandBuilder add(String keyword, String value) {
        if (value != null && !value.trim().isEmpty()) {
            keywords.append(' ').append(keyword).append('(').append(value.trim()).append(')');
        }
        return this;
    }
}
