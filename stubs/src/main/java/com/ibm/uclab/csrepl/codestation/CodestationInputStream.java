// Stand-in for the artifact-store library com.ibm.uclab.csrepl (not available): the content of one file of an artifact set, with its metadata.
package com.ibm.uclab.csrepl.codestation;

import java.io.FilterInputStream;
import java.io.InputStream;

public class CodestationInputStream extends FilterInputStream {
    private final FileMetadata meta;

    public CodestationInputStream(InputStream in, FileMetadata meta) {
        super(in);
        this.meta = meta;
    }

    public FileMetadata getMeta() {
        return meta;
    }
}
