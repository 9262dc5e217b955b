// Stand-in for the artifact-store library com.ibm.uclab.csrepl (not available): the legacy cache's blob manager, which the stand-in does not provide.
package com.ibm.uclab.csrepl.bm;

import com.ibm.uclab.csrepl.blobstore.BlobInputSource;
import com.ibm.uclab.csrepl.blobstore.BlobStoreImpl;
import com.ibm.uclab.csrepl.blobstore.OpenBlobResponse;
import com.ibm.uclab.csrepl.http.range.ByteRange;

import java.io.InputStream;
import java.util.UUID;

/**
 * Every constructor and method throws UnsupportedOperationException, so this class cannot store or
 * open any blob. Only the constructor's exception has a message, and it names the setting
 * agentrelay.codestation.use_legacy_cache=false.
 */
public class BlobManagerImpl implements BlobManager {

    public BlobManagerImpl(UUID id, BlobStoreImpl store) {
        throw new UnsupportedOperationException("legacy codestation cache not available: set agentrelay.codestation.use_legacy_cache=false");
    }

    public void setConnector(BmConnector connector) {
        throw new UnsupportedOperationException();
    }

    public void start() {
        throw new UnsupportedOperationException();
    }

    public void stop() {
        throw new UnsupportedOperationException();
    }

    public UUID getId() {
        throw new UnsupportedOperationException();
    }

    public UUID addBlob(InputStream in) {
        throw new UnsupportedOperationException();
    }

    public UUID addBlob(BlobInputSource in) {
        throw new UnsupportedOperationException();
    }

    public void removeBlobLocal(UUID blobId) {
        throw new UnsupportedOperationException();
    }

    public InputStream openBlob(UUID blobId) {
        throw new UnsupportedOperationException();
    }

    public OpenBlobResponse openBlob(UUID blobId, ByteRange range) {
        throw new UnsupportedOperationException();
    }

    public InputStream openBlobLocal(UUID blobId) {
        throw new UnsupportedOperationException();
    }

    public OpenBlobResponse openBlobLocal(UUID blobId, ByteRange range) {
        throw new UnsupportedOperationException();
    }

    public void replicateBlob(UUID blobId) {
        throw new UnsupportedOperationException();
    }

    public void replicateBlobSync(UUID blobId) {
        throw new UnsupportedOperationException();
    }

    public InputStream replicateAndOpenBlob(UUID blobId) {
        throw new UnsupportedOperationException();
    }

    public long estimateDiskUsage(UUID id) {
        throw new UnsupportedOperationException();
    }
}
