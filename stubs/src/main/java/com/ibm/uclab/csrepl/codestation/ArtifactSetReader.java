// Stand-in for the artifact-store library com.ibm.uclab.csrepl (not available): reads the files of an artifact set one after another.
package com.ibm.uclab.csrepl.codestation;

import java.io.Closeable;
import java.io.IOException;

public interface ArtifactSetReader extends Closeable {

    /**
     * @return the next file (the caller closes it), or null after the last one
     */
    CodestationInputStream read() throws IOException;
}
