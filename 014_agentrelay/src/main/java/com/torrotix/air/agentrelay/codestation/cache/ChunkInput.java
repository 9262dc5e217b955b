package com.torrotix.air.agentrelay.codestation.cache;

import java.io.IOException;
import java.io.InputStream;

/**
 * <p>Describes a stream from which a blob chunk can be read.
 * The stream and chunk information have these specific invariants:
 * <ul>
 *   <li>chunk.getChunkLength &lt;= chunk.getChunkFactor()</li>
 *   <li>The next getChunkLength bytes of the stream are the requested chunk bytes
 * </ul>
 * It is tempting to believe that chunkFactor is redundant information
 * because it can easily be computed as <code>min(this.chunkLength, this.blobLength)</code>,
 * but in certain cases the chunk factor is larger and the chunks are diced up
 * into sub-chunks.  So a chunk that is returned by the cache might be smaller
 * than its chunk factor, and any implementation that assumes otherwise will
 * make some kind of mess of things.</p>
 * <p>Note that this information is not a declaration of how this stream will behave.
 * Streams could be of any size, but especially if the requested chunk is from
 * a partially-downloaded blob, the stream might not respect its actual size.</p>
 */
class ChunkInput implements AutoCloseable {
    /**
     * The fields are package-private and mutable, and are filled in by the creator. The stream may
     * deliver more or fewer bytes than info.getChunkLength().
     */
    ChunkInfo info;
    InputStream stream;
    Pin pin;

    /**
     * Only the stream is closed; the pin is left untouched here.
     */
    public void close() throws IOException {
        InputStream in = stream;
        // A null stream makes close a no-op, so close is harmless before the stream is set.
        if (in != null) {
            in.close();
        }
    }
}
