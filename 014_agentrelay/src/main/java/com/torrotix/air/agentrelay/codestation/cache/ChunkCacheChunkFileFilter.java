/*
 * Accepts sub-directory entries whose names have the chunk file form and that are regular files;
 * markers fail the name match. Like the directory filter, it reuses one Matcher, so each scan gets
 * its own instance.
 */
package com.torrotix.air.agentrelay.codestation.cache;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.util.regex.Matcher;

class ChunkCacheChunkFileFilter
implements DirectoryStream.Filter<Path> {
    //
    // Instance state
    //

    private final Matcher matcher;

    private final FSHelper helper;

    ChunkCacheChunkFileFilter(FSHelper helper) {
        Util.checkNull(helper);
        this.helper = helper;

        // The pattern comes from CHUNK_FILE_IMAGE: each X becomes a hex class of either case, each
        // N a decimal digit, and dots are escaped, giving 8-4-4-4-12 hex digits, a dot and nine
        // digits.
        this.matcher = ChunkCache.CHUNK_FILE_PATTERN.matcher("");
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

        String name = fileName.toString();
        // if it matches and it's a regular file we accept
        return matcher.reset(name).matches() && helper.isRegularFile(entry);
    }
}
