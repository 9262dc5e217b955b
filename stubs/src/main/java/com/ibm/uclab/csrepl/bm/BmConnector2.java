// Stand-in for the artifact-store library com.ibm.uclab.csrepl (not available): the connection to the server's blobs, read by byte range.
package com.ibm.uclab.csrepl.bm;

import com.ibm.uclab.csrepl.http.range.ByteRange;

import java.io.IOException;
import java.util.UUID;

public interface BmConnector2 {

    void start();

    void stop();

    /**
     * @return the bytes of the range the server holds, or null when it has no such blob
     */
    BlobByteRangeResult openBlobByteRange(UUID csClientId, UUID blobId, ByteRange range) throws IOException;
}
