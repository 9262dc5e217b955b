package com.ibm.urbancode.zos.dataset.alloc;

import com.ibm.jzos.ZFile;
import com.ibm.jzos.ZFileException;

/**
 * Allocates a new cataloged dataset with BPXWDYN and frees its DD at once.
 */
public class DatasetAllocator {

    private final String datasetName;
    private final String keywords;

    DatasetAllocator(String datasetName, String keywords) {
        this.datasetName = datasetName;
        this.keywords = keywords;
    }

    public void allocate() throws ZFileException {
        String dd = ZFile.allocDummyDDName();
        ZFile.bpxwdyn("alloc fi(" + dd + ") da('" + datasetName + "') new catalog" + keywords + " msg(wtp)");
        ZFile.bpxwdyn("free fi(" + dd + ") msg(wtp)");
    }
}
