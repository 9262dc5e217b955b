// Stand-in for the artifact-store library com.ibm.uclab.csrepl (not available): the blob manager of the legacy cache.
package com.ibm.uclab.csrepl.bm;

import com.ibm.uclab.csrepl.blobstore.BlobInputSource;
import com.ibm.uclab.csrepl.blobstore.OpenBlobResponse;
import com.ibm.uclab.csrepl.http.range.ByteRange;

import java.io.InputStream;
import java.util.UUID;

public interface BlobManager {

    void start();

    void stop();

    UUID getId();

    UUID addBlob(InputStream in);

    UUID addBlob(BlobInputSource in);

    void removeBlobLocal(UUID blobId);

    InputStream openBlob(UUID blobId);

    OpenBlobResponse openBlob(UUID blobId, ByteRange range);

    InputStream openBlobLocal(UUID blobId);

    OpenBlobResponse openBlobLocal(UUID blobId, ByteRange range);

    void replicateBlob(UUID blobId);

    void replicateBlobSync(UUID blobId);

    InputStream replicateAndOpenBlob(UUID blobId);

    long estimateDiskUsage(UUID id);
}
