package com.torrotix.air.agentrelay.codestation.cache;

import java.util.UUID;

/**
 * <p>Describes the basic information about a chunk of a blob.  This
 * information includes its id {@link #getChunkId}, its length {@link
 * #getChunkLength()}, its blob's id {@link #getBlobId()} and the
 * index at which it occurs in the blob (aka {@link #getChunkIndex()}).</p>
 * <p>The information also includes the chunk factor.  It always includes
 * the length of the blob to which the chunk belongs, and this value allows
 * a receiver to always determine whether it has the full chunk or a partial
 * chunk, because a partial chunk won't be as long as the
 * {@link #getChunkFactor}.</p>
 * <p>Chunks have the following invariants:
 * <ul>
 *   <li>0 &lt;= chunk.getChunkFactor * chunk.getChunkIndex &lt; chunk.getBlobLength</li>
 *   <li>chunk.getChunkLength &lt;= chunk.getChunkFactor()</li>
 *   <li>chunk.getChunkLength &lt;= chunk.getBlobLength()</li>
 * </ul>
 * <p>It is tempting to believe that chunkFactor is redundant information
 * because it can easily be computed as <code>min(this.chunkLength,
 * this.blobLength)</code>, and in certain cases, that would be true.
 * But some chunk factors can manifest themselves as chunks which are
 * smaller than the chunk factor, and those chunks will fail the previous
 * computation.  It is required that the chunk factor be sent along with
 * chunks.</p>
 */
class ChunkInfo {
    private final ChunkId chunkId;
    private final int chunkLength;
    private final long blobLength;
    private final int chunkFactor;


    /**
     * Create a chunk.
     */
    ChunkInfo(ChunkId chunkId, int chunkLength, long blobLength, int chunkFactor) {
        // All lengths must be positive, so an empty blob can never be described by a ChunkInfo.
        Util.checkNull(chunkId);
        Util.check(
            chunkLength > 0,
            "non-positive chunk length: id=%s clen=%d",
            chunkId,
            chunkLength);
        Util.check(
            blobLength > 0L,
            "non-positive blob length: id=%s blen=%d",
            chunkId,
            blobLength);
        Util.check(
            chunkFactor > 0,
            "non-positive chunk factor: id=%s factor=%d",
            chunkId,
            chunkFactor);
        // The chunk may be shorter than both the blob and the factor. The final chunk of a blob is
        // usually shorter than the factor.
        Util.check(
            blobLength >= chunkLength,
            "chunk larger than blob: id=%s blen=%d clen=%d",
            chunkId,
            blobLength,
            chunkLength);
        Util.check(
            chunkFactor >= chunkLength,
            "chunk larger than chunk factor: id=%s clen=%d factor=%d",
            chunkId,
            chunkLength,
            chunkFactor);
        // This is ceiling division and gives the number of chunks in the blob; the index must be
        // below that count. For example, blobLength 2,500,000 with factor 1,048,576 gives 3
        // chunks, so only indexes 0 to 2 pass. The last chunk covers the remaining 402,848 bytes.
        Util.check(
            (blobLength + (long)chunkFactor - 1L) / (long)chunkFactor > chunkId.getIndex(),
            "chunk index too large: id=%s blen=%d factor=%d",
            chunkId,
            blobLength,
            chunkFactor);

        this.chunkId = chunkId;
        this.chunkLength = chunkLength;
        this.blobLength = blobLength;
        this.chunkFactor = chunkFactor;
    }


    /**
     * Describes this chunk.
     */
    @Override
    public String toString() {
        // The chunk factor is not printed, so two infos that differ only in factor have the same
        // text.
        return String.format(
            "ChunkInfo{chunk=%s chunkLength=%d blobLength=%d}",
            chunkId,
            chunkLength,
            blobLength);
    }


    /**
     * Compares this chunk to another chunk.  Returns true if the two chunks
     * have the same length, from the same blob, etc.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        else if (obj instanceof ChunkInfo) {
            ChunkInfo rhs = (ChunkInfo)obj;

            // The factor takes part in equality, so the same chunk id with different factors gives
            // unequal infos.
            return chunkId.equals(rhs.chunkId) &&
                chunkLength == rhs.chunkLength &&
                blobLength == rhs.blobLength &&
                chunkFactor == rhs.chunkFactor;
        }
        else {
            return false;
        }
    }


    /**
     * Returns a hash code for this chunk.
     */
    @Override
    public int hashCode() {
        int hash = 13;
        hash = 31 * hash + chunkId.hashCode();
        // All values are positive because of the constructor checks. Long.hashCode of a widened
        // non-negative int is the int itself.
        hash = 31 * hash + Long.hashCode(chunkLength);
        hash = 31 * hash + Long.hashCode(blobLength);
        hash = 31 * hash + Long.hashCode(chunkFactor);
        return hash;
    }


    /**
     * Gets the id of this chunk.
     */
    public ChunkId getChunkId() {
        return chunkId;
    }


    /**
     * Gets the length of this chunk in bytes.
     */
    public int getChunkLength() {
        return chunkLength;
    }


    /**
     * Gets the index of this chunk in its blob.
     */
    public long getChunkIndex() {
        return chunkId.getIndex();
    }


    /**
     * Gets the full length in bytes of the chunk's blob.
     */
    public long getBlobLength() {
        return blobLength;
    }


    /**
     * Gets the id of the chunk's blob.
     */
    public UUID getBlobId() {
        return chunkId.getBlobId();
    }


    /**
     * Gets the chunk factor for this chunk.  See the description in the
     * class comments.
     */
    public int getChunkFactor() {
        return chunkFactor;
    }
}
