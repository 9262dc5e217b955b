/*
 * Accepts cache-directory entries that are chunk sub-directories, meaning a name of exactly two
 * lowercase hex digits that is also a directory. One Matcher is reset for every entry, so each
 * instance carries per-scan state; ChunkCachePathFactory creates a fresh instance for each scan.
 */
package com.torrotix.air.agentrelay.codestation.cache;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.util.regex.Matcher;

class ChunkCacheChunkDirFilter
implements DirectoryStream.Filter<Path> {
    //
    // Instance state
    //

    private final Matcher matcher;

    private final FSHelper helper;

    ChunkCacheChunkDirFilter(FSHelper helper) {
        Util.checkNull(helper);
        this.helper = helper;

        this.matcher = ChunkCache.CHUNK_DIR_PATTERN.matcher("");
    }

    //
    // Instance methods
    //

    @Override
    public boolean accept(Path entry) throws IOException {
        Path fileName = entry.getFileName();
        if (fileName == null) {
            // An entry with no name element, such as a root, is reported as an error, not
            // rejected.
            throw new IOException("bad path: no name element: path=" + entry);
        }

        String name = fileName.toString();
        // if it matches and it's a directory we accept
        return matcher.reset(name).matches() && helper.isDirectory(entry);
    }
}
