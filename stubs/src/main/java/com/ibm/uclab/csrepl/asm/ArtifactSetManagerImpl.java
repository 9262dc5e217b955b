// Stand-in for the artifact-store library com.ibm.uclab.csrepl (not available): the legacy cache's artifact set manager, which the stand-in does not provide.
package com.ibm.uclab.csrepl.asm;

import com.ibm.uclab.csrepl.bm.BlobManager;
import com.ibm.uclab.csrepl.ptrstore.PtrStore;

import java.util.Set;
import java.util.UUID;

public class ArtifactSetManagerImpl implements ArtifactSetManager {

    public ArtifactSetManagerImpl(UUID id, PtrStore store, BlobManager bm) {
        throw new UnsupportedOperationException("legacy codestation cache not available: set agentrelay.codestation.use_legacy_cache=false");
    }

    public void setConnector(AsmConnector connector) {
        throw new UnsupportedOperationException();
    }

    public void setInterestedGeoTags(Set<String> geoTags) {
        throw new UnsupportedOperationException();
    }

    public void start() {
        throw new UnsupportedOperationException();
    }

    public void stop() {
        throw new UnsupportedOperationException();
    }
}
