/*
 * Derives cache paths from chunk ids and scans the cache directory for chunk files and markers.
 * Each file lives in a sub-directory named after the first two characters of the id's string form,
 * and a marker sits beside its chunk under the chunk name plus the incomplete suffix. A scan opens
 * a filtered stream of two-character sub-directories and flatMaps each one into a filtered stream
 * of its entries. Directory I/O errors travel as the unchecked DirectoryIteratorException so they
 * can cross stream lambdas.
 */
package com.torrotix.air.agentrelay.codestation.cache;

import com.torrotix.commons.util.UUIDUtil;

import java.io.IOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

class ChunkCachePathFactory {

    private final Path cachePath;

    private final FSHelper helper;

    ChunkCachePathFactory(Path cachePath, FSHelper helper) {
        Util.checkNull(cachePath);
        Util.checkNull(helper);

        // Made absolute once; scanned paths are resolved from it, so getFileName can compare their
        // grandparent with equals.
        this.cachePath = cachePath.toAbsolutePath();
        this.helper = helper;
    }

    Path createChunkPath(ChunkId id) {
        String name = id.toString();
        // Example: an id whose string form begins with 3f maps to cachePath/3f/ followed by the
        // full string.
        return cachePath.resolve(name.substring(0, 2)).resolve(name);
    }

    Path createIncompletePath(ChunkId id) {
        String name = id.toString().concat(ChunkCache.INCOMPLETE_FILE_SUFFIX);
        return cachePath.resolve(name.substring(0, 2)).resolve(name);
    }

    Path createChunkPathFromIncompletePath(Path incompleteFile) {
        String name = getFileName(incompleteFile);
        Matcher nameMatcher = ChunkCache.INCOMPLETE_FILE_PATTERN.matcher(name);
        Util.check(
                nameMatcher.matches(),
                "bad incomplete file path: path={%s} cache={%s}",
                incompleteFile,
                cachePath);

        // Drops the 11 characters of the incomplete suffix, leaving the chunk file name.
        name = name.substring(0, name.length() - ChunkCache.INCOMPLETE_FILE_SUFFIX.length());

        // The chunk file lies in the same sub-directory as its marker.
        return incompleteFile.getParent().resolve(name);
    }

    ChunkId createChunkIdFromChunkPath(Path chunkFile) {
        String name = getFileName(chunkFile);
        // Characters 0 to 35 form the UUID, character 36 is the dot, and the digits after it are
        // parsed as the index, so 000000003 gives 3.
        UUID id = UUIDUtil.fromString(name.substring(0, 36));
        int index = Integer.parseInt(name.substring(37));
        return new ChunkId(id, index);
    }

    Stream<Path> createIncompleteFilePathStream() {
        ChunkCacheIncompleteFileFilter filter = new ChunkCacheIncompleteFileFilter();
        // flatMap closes each sub-directory stream after its entries are consumed; the top-level
        // stream closes when the caller closes the result.
        return getChunkDirStream()
                .flatMap(dir -> toStream(dir, filter));
    }

    Stream<Path> createChunkFilePathStream() {
        ChunkCacheChunkFileFilter filter = new ChunkCacheChunkFileFilter(helper);
        return getChunkDirStream()
                .flatMap(dir -> toStream(dir, filter));
    }

    //
    // Private methods
    //

    private String getFileName(Path path) {
        // The path must be exactly cachePath, one sub-directory, then a file name; anything
        // shallower or elsewhere fails Util.check.
        Path fileName = path.getFileName();
        Util.check(
                fileName != null,
                "bad incomplete file path: path={%s} cache={%s}",
                path,
                cachePath);
        // drop file name
        Path subDir = path.getParent();
        Util.check(
                subDir != null,
                "bad incomplete file path: path={%s} cache={%s}",
                path,
                cachePath);
        // drop sub-directory
        Path cacheDir = subDir.getParent();
        Util.check(
                cacheDir != null,
                "bad incomplete file path: path={%s} cache={%s}",
                path,
                cachePath);
        // sanity check
        Util.check(
                cachePath.equals(cacheDir),
                "bad incomplete file path: path={%s} cache={%s}",
                path,
                cachePath);

        return fileName.toString();
    }

    private Stream<Path> getChunkDirStream() {
        return toStream(
                cachePath,
                new ChunkCacheChunkDirFilter(helper));
    }

    private Stream<Path> toStream(Path dir, DirectoryStream.Filter<? super Path> filter) {
        try {
            // An IOException from opening the directory is wrapped because this runs inside
            // flatMap lambdas, which cannot throw checked exceptions.
            DirectoryStream<Path> ds = helper.newDirectoryStream(dir, filter);
            // The entries are read lazily and sequentially, and the directory stream is closed
            // through onClose when the Java stream is closed.
            return StreamSupport
                    .stream(
                            Spliterators.spliteratorUnknownSize(
                                ds.iterator(),
                                Spliterator.DISTINCT),
                            false)
                    .onClose(createCloser(ds));
        }
        catch (IOException e) {
            throw new DirectoryIteratorException(e);
        }
    }

    private Runnable createCloser(DirectoryStream<Path> ds) {
        return () -> {
            try {
                ds.close();
            }
            catch (IOException e) {
                // Close errors are wrapped the same way, because a Runnable cannot throw
                // IOException; ChunkCache unwraps them.
                throw new DirectoryIteratorException(e);
            }
        };
    }
}
