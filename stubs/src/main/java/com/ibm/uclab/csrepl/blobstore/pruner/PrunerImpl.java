// Stand-in for the artifact-store library com.ibm.uclab.csrepl (not available): the legacy cache's size limit, which the stand-in does not provide.
package com.ibm.uclab.csrepl.blobstore.pruner;

public class PrunerImpl {

    public PrunerImpl(long maxSize) {
        throw new UnsupportedOperationException("legacy codestation cache not available: set agentrelay.codestation.use_legacy_cache=false");
    }
}
