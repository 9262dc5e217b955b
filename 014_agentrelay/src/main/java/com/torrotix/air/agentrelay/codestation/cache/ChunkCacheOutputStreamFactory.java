/*
 * Creates the ChunkCacheOutputStream that ChunkCache.getNewChunkOutput wraps around each new
 * chunk's file stream.
 */
package com.torrotix.air.agentrelay.codestation.cache;

import java.io.OutputStream;

class ChunkCacheOutputStreamFactory {
    ChunkCacheOutputStream create(
            ChunkCache cache,
            OutputStream out,
            ChunkInfo info) {
        return new ChunkCacheOutputStream(cache, out, info);
    }
}
