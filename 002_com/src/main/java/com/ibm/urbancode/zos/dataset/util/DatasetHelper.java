package com.ibm.urbancode.zos.dataset.util;

import com.ibm.jzos.ZFile;
import com.ibm.jzos.ZFileException;

import java.util.List;

/**
 * Dataset checks and deletes of the deploy engine; names are fully qualified, with or without a (member).
 */
public final class DatasetHelper {

    private DatasetHelper() {
    }

    /**
     * Deletes the dataset (or member) when it exists; null or a missing dataset does nothing.
     */
    public static void deleteDataset(String datasetName) throws ZFileException {
        if (datasetName != null) {
            com.ibm.torrotix.zos.dataset.util.DatasetHelper.deleteDataset(datasetName);
        }
    }

    public static boolean isDatasetExist(String datasetName) throws ZFileException {
        return ZFile.dsExists(ZFile.getSlashSlashQuotedDSN(datasetName, true));
    }

    public static boolean areDatasetsExist(List<String> datasetNames) throws ZFileException {
        for (String datasetName : datasetNames) {
            if (!isDatasetExist(datasetName)) {
                return false;
            }
        }
        return true;
    }
}
