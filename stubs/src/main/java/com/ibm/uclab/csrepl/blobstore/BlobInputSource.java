// Stand-in for the artifact-store library com.ibm.uclab.csrepl (not available): a source of blob content.
package com.ibm.uclab.csrepl.blobstore;

public interface BlobInputSource {
}
