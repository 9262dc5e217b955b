package com.torrotix.air.agentrelay.codestation.cache;

import java.util.UUID;

/**
 * Identifies the names and offset of a chunk.
 * A chunk is uniquely identified by the blob it is from and index at which
 * it occurs in the blob.  Index is unitless: It is the file offset divided by
 * whatever chunk size the application is processing at the moment.
 */
class ChunkId implements Comparable<ChunkId> {
    private final UUID blobId;
    private final long index;


    ChunkId(UUID blobId, long index) {
        Util.checkNull(blobId);
        Util.check(
            index >= 0L,
            "index negative: index=%d",
            index);

        this.blobId = blobId;
        this.index = index;
    }


    public UUID getBlobId() {
        return blobId;
    }


    public long getIndex() {
        return index;
    }


    public String toString() {
        // The index is zero-padded to nine digits. For example, index 7 prints as
        // "<blob>.000000007", so ids from one blob with indexes below one billion sort the same as
        // text and by number.
        return String.format("%s.%09d", blobId, index);
    }


    /**
     * Compares this chunk id with another object.  Returns true if the objects
     * are equal.
     */
    public boolean equals(Object obj) {
        if (obj instanceof ChunkId) {
            ChunkId rhs = (ChunkId)obj;

            return blobId.equals(rhs.blobId) && index == rhs.index;
        }
        else {
            return false;
        }
    }


    /**
     * Returns a hash code for this chunk id.
     */
    public int hashCode() {
        int h = 31;
        h = 13 * h + blobId.hashCode();
        // This folds the high 32 bits of the index into the low 32, as Long.hashCode does. Indexes
        // that differ only above bit 31 still hash differently.
        h = 13 * h + (int)(index ^ (index >>> 32));
        return h;
    }


    /**
     * Compares this object with the specified object for relative order.
     * Blob ids are compared first, and then indexes if the blob ids are equal.
     */
    public int compareTo(ChunkId o) {
        // Ordering uses the same two fields as equals, so compareTo returns 0 exactly when equals
        // is true.
        if (blobId.compareTo(o.blobId) < 0) {
            return -1;
        }
        else if (blobId.compareTo(o.blobId) > 0) {
            return 1;
        }
        else {
            if (index < o.index) {
                return -1;
            }
            else if (index > o.index) {
                return 1;
            }
            else {
                return 0;
            }
        }
    }
}
