/*
 * Bundles a chunk's info, its output stream and an Aborter; close closes only the stream, when
 * set, and leaves the aborter untouched.
 */
package com.torrotix.air.agentrelay.codestation.cache;

import java.io.IOException;
import java.io.OutputStream;

class ChunkOutput implements AutoCloseable {
    ChunkInfo info;
    OutputStream stream;
    Aborter aborter;

    @Override
    public void close() throws IOException {
        OutputStream out = stream;
        if (out != null) {
            out.close();
        }
    }
}
