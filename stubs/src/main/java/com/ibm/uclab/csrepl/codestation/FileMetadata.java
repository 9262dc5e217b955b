// Stand-in for the artifact-store library com.ibm.uclab.csrepl (not available): what is known of one file of an artifact set.
package com.ibm.uclab.csrepl.codestation;

import com.torrotix.codestation2.common.aggregate.AggregateItem;

public class FileMetadata {
    private final AggregateItem item;

    public FileMetadata(AggregateItem item) {
        this.item = item;
    }

    public String getPath() {
        return item.getPath();
    }
}
