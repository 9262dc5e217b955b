// Stand-in for the artifact-store library com.ibm.uclab.csrepl (not available): the range of bytes a response holds (HTTP Content-Range header).
package com.ibm.uclab.csrepl.http.range;

public class ByteContentRange {
    private final long left;
    private final long right;
    private final long entityLength;

    public ByteContentRange(long left, long right, long entityLength) {
        this.left = left;
        this.right = right;
        this.entityLength = entityLength;
    }

    /**
     * @param header e.g. "bytes 0-1023/4096" or "bytes 0-1023/*"
     */
    public static ByteContentRange parse(String header) {
        try {
            String[] f = header.trim().substring("bytes ".length()).split("[-/]");
            return new ByteContentRange(Long.parseLong(f[0]), Long.parseLong(f[1]),
                    f[2].equals("*") ? -1 : Long.parseLong(f[2]));
        }
        catch (RuntimeException e) {
            throw new IllegalArgumentException("bad Content-Range: " + header, e);
        }
    }

    public long getLeft() {
        return left;
    }

    /** Inclusive. */
    public long getRight() {
        return right;
    }

    public boolean isKnownEntityLength() {
        return entityLength >= 0;
    }

    public long getEntityLength() {
        return entityLength;
    }

    /** The Content-Range header value. */
    @Override
    public String toString() {
        return "bytes " + left + "-" + right + "/" + (entityLength < 0 ? "*" : String.valueOf(entityLength));
    }
}
