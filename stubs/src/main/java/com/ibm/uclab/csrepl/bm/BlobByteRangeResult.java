// Stand-in for the artifact-store library com.ibm.uclab.csrepl (not available): an opened blob byte range: the range the server sent and its bytes.
package com.ibm.uclab.csrepl.bm;

import com.ibm.uclab.csrepl.http.range.ByteContentRange;

import java.io.InputStream;

public class BlobByteRangeResult {
    private final ByteContentRange responseRange;
    private final InputStream stream;

    public BlobByteRangeResult(ByteContentRange responseRange, InputStream stream) {
        this.responseRange = responseRange;
        this.stream = stream;
    }

    public ByteContentRange getResponseRange() {
        return responseRange;
    }

    public InputStream getStream() {
        return stream;
    }
}
