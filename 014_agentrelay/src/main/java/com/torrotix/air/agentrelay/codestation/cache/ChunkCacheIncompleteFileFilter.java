/*
 * Accepts entries whose names match the marker pattern, a chunk file name followed by the
 * incomplete suffix. Unlike the other two filters, it checks no file type and needs no FSHelper,
 * and its reused Matcher makes each instance per-scan state.
 */
package com.torrotix.air.agentrelay.codestation.cache;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.util.regex.Matcher;

class ChunkCacheIncompleteFileFilter
implements DirectoryStream.Filter<Path> {
    //
    // Instance state
    //

    private final Matcher matcher;

    ChunkCacheIncompleteFileFilter() {
        this.matcher = ChunkCache.INCOMPLETE_FILE_PATTERN.matcher("");
    }

    //
    // Instance methods
    //
    @Override
    public boolean accept(Path entry) throws IOException {
        Path fileName = entry.getFileName();
        if (fileName == null) {
            throw new IOException("bad path: no name element: path=" + entry);
        }

        return matcher.reset(fileName.toString()).matches();
    }
}
