// Stand-in for the artifact-store library com.ibm.uclab.csrepl (not available): the legacy cache's pointer store, which the stand-in does not provide.
package com.ibm.uclab.csrepl.ptrstore;

import java.io.File;

public class PtrStoreFS implements PtrStore {

    public PtrStoreFS(File dir, Object options) {
        throw new UnsupportedOperationException("legacy codestation cache not available: set agentrelay.codestation.use_legacy_cache=false");
    }
}
