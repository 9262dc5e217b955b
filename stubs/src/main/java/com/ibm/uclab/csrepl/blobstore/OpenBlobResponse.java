// Stand-in for the artifact-store library com.ibm.uclab.csrepl (not available): an opened blob byte range.
package com.ibm.uclab.csrepl.blobstore;

public interface OpenBlobResponse {
}
