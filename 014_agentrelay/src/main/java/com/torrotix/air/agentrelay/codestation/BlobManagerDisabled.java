/*
 * Gives a BlobManager that does no blob storage. start and stop do nothing, so lifecycle code can
 * run against it without failing. Every other operation throws UnsupportedOperationException,
 * whether it adds, opens, removes or replicates a blob, reads the id, or estimates disk usage. Any
 * path that actually uses blobs therefore fails fast and does not quietly return empty data.
 */
package com.torrotix.air.agentrelay.codestation;

import com.ibm.uclab.csrepl.blobstore.BlobInputSource;
import com.ibm.uclab.csrepl.blobstore.OpenBlobResponse;
import com.ibm.uclab.csrepl.bm.BlobManager;
import com.ibm.uclab.csrepl.http.range.ByteRange;

import java.io.InputStream;
import java.util.UUID;

class BlobManagerDisabled implements BlobManager {

    @Override
    public void start() {
    }

    @Override
    public void stop() {

    }

    /**
     * Even the manager id is unavailable, so callers must not read it to identify this instance.
     */
    @Override
    public UUID getId() {
        throw new UnsupportedOperationException();
    }

    @Override
    public UUID addBlob(InputStream in) {
        throw new UnsupportedOperationException();
    }

    @Override
    public UUID addBlob(BlobInputSource in) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeBlobLocal(UUID blobId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public InputStream openBlob(UUID blobId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public OpenBlobResponse openBlob(UUID blobId, ByteRange range) {
        throw new UnsupportedOperationException();
    }

    @Override
    public InputStream openBlobLocal(UUID blobId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public OpenBlobResponse openBlobLocal(UUID blobId, ByteRange range) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void replicateBlob(UUID blobId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void replicateBlobSync(UUID blobId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public InputStream replicateAndOpenBlob(UUID blobId) {
        throw new UnsupportedOperationException();
    }

    /**
     * Throws rather than returning zero, so disk accounting cannot mistake this manager for an
     * empty store.
     */
    @Override
    public long estimateDiskUsage(UUID id) {
        throw new UnsupportedOperationException();
    }

}
