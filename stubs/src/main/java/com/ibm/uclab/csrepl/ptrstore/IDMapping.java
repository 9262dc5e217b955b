// Stand-in for the artifact-store library com.ibm.uclab.csrepl (not available): an artifact set's item table blob with the set's geo tags.
package com.ibm.uclab.csrepl.ptrstore;

import java.util.Set;
import java.util.UUID;

public class IDMapping {
    private final UUID blobId;
    private final Set<String> geoTags;

    public IDMapping(UUID blobId, Set<String> geoTags) {
        this.blobId = blobId;
        this.geoTags = geoTags;
    }

    public UUID getBlobId() {
        return blobId;
    }

    public Set<String> getGeoTags() {
        return geoTags;
    }
}
