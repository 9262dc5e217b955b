// Stand-in for the artifact-store library com.ibm.uclab.csrepl (not available): the legacy cache's blob store, which the stand-in does not provide.
package com.ibm.uclab.csrepl.blobstore;

import com.ibm.uclab.csrepl.blobstore.pruner.PrunerImpl;

import java.io.File;

public class BlobStoreImpl {

    public BlobStoreImpl(File dir) {
        throw new UnsupportedOperationException("legacy codestation cache not available: set agentrelay.codestation.use_legacy_cache=false");
    }

    public void setPruner(PrunerImpl pruner) {
        throw new UnsupportedOperationException("legacy codestation cache not available: set agentrelay.codestation.use_legacy_cache=false");
    }
}
