// Stand-in for the artifact-store library com.ibm.uclab.csrepl (not available): a requested range of bytes (HTTP Range header).
package com.ibm.uclab.csrepl.http.range;

public class ByteRange {
    private final long first;
    private final long last;

    private ByteRange(long first, long last) {
        this.first = first;
        this.last = last;
    }

    /**
     * @param last inclusive
     */
    public static ByteRange fromTo(long first, long last) {
        if (first < 0 || last < first) {
            throw new IllegalArgumentException("bad range: " + first + "-" + last);
        }
        return new ByteRange(first, last);
    }

    /** The Range header value, e.g. "bytes=0-1023". */
    @Override
    public String toString() {
        return "bytes=" + first + "-" + last;
    }
}
