/*
 * Stores each chunk as a file in a two-character sub-directory of the cache directory, and flags a
 * chunk that is still being written with a marker file whose name adds the incomplete suffix.
 * getNewChunkOutput creates the marker and then the chunk file, writes the header through
 * ChunkCacheIOHelper, and returns a wrapping ChunkCacheOutputStream. Closing or aborting that
 * stream calls completeNewChunk, which checks the file length and then either removes the marker
 * or deletes both files. Readers go through openChunk0, which by default refuses any chunk whose
 * marker still exists. Directory scans from ChunkCachePathFactory drive member listing and the
 * bulk removal of incomplete chunks.
 */
package com.torrotix.air.agentrelay.codestation.cache;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

/**
 * Manages chunk files in a chunk cache directory.
 * <p>
 * This class is thread safe.
 */
class ChunkCache {

    //
    // Statics
    //

    static final Logger log = Logger.getLogger(ChunkCache.class);

    /**
     * The string identifying the chunk file path.
     * Not intended to be machine-readable.
     */
    static final String CHUNK_FILE_IMAGE = "XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX.NNNNNNNNN";

    /**
     * The chunk file suffix (appended to the primary name) which indicates that
     * the corresponding chunk file is only partially written (and therefore unusable).
     */
    static final String INCOMPLETE_FILE_SUFFIX = ".incomplete";

    /**
     * A pattern for a chunk "incomplete" marker file.
     */
    static final Pattern INCOMPLETE_FILE_PATTERN =
            Pattern.compile(
                CHUNK_FILE_IMAGE.concat(INCOMPLETE_FILE_SUFFIX)
                    .replace("X", "[0-9a-fA-F]")
                    .replace("N", "[0-9]")
                    .replace(".", "\\."));

    /**
     * A pattern for a chunk file.
     */
    static final Pattern CHUNK_FILE_PATTERN =
            Pattern.compile(
                CHUNK_FILE_IMAGE
                    .replace("X", "[0-9a-fA-F]")
                    .replace("N", "[0-9]")
                    .replace(".", "\\."));

    /**
     * A pattern for a chunk sub-directory.
     */
    static final Pattern CHUNK_DIR_PATTERN = Pattern.compile("[0-9a-f][0-9a-f]");

    //
    // Instance state
    //

    private final FSHelper fsHelper;

    /**
     * Maps chunk ids to chunk and marker paths and supplies the directory scans; every operation
     * below starts by asking it for paths.
     */
    private final ChunkCachePathFactory pathFactory;

    /**
     * Writes the header of each new chunk and reads headers back in openChunk0; completeNewChunk
     * also uses its header length in the size check.
     */
    private final ChunkCacheIOHelper ioHelper;

    /**
     * Wraps each new chunk's file stream so that closing or aborting it calls back into
     * completeNewChunk.
     */
    private final ChunkCacheOutputStreamFactory outputStreamFactory;

    /**
     * Constructor.
     */
    ChunkCache(
            FSHelper helper,
            ChunkCachePathFactory pathFactory,
            ChunkCacheIOHelper ioHelper,
            ChunkCacheOutputStreamFactory outputStreamFactory) {
        Util.checkNull(helper);
        Util.checkNull(pathFactory);
        Util.checkNull(outputStreamFactory);

        this.fsHelper = helper;
        this.pathFactory = pathFactory;
        this.ioHelper = ioHelper;
        this.outputStreamFactory = outputStreamFactory;
    }

    //
    // Public methods
    //

    ChunkInput getChunkInput(ChunkId id) throws IOException {
        // Opens only finished chunks: the marker must be absent, and the chunk length in the
        // header must agree with the file size.
        return openChunk0(id, false);
    }

    ChunkInput getIncompleteChunkInput(ChunkId id) throws IOException {
        // Accepts a chunk whose marker still exists, so the data may be shorter than the header's
        // chunk length says.
        return openChunk0(id, true);
    }

    /**
     * The marker is created before the chunk file, so a chunk file made here always has its marker
     * in place until completeNewChunk removes it, and getChunkInput never opens it half-written.
     */
    ChunkOutput getNewChunkOutput(ChunkInfo info) throws IOException {
        ChunkId id = info.getChunkId();
        Path chunkFile = pathFactory.createChunkPath(id);
        Path incompleteFile = pathFactory.createIncompletePath(id);

        // init cleanup (on errors) -- must be declared before use
        // in the inner branches
        Closeable chunkFileDeleter = () -> fsHelper.deleteIfExists(chunkFile);
        Closeable incompleteFileDeleter = () -> fsHelper.deleteIfExists(incompleteFile);

        // write marker
        try {
            // This runs outside the cleanup try, so an existing marker makes the call fail without
            // deleting the chunk file or the marker already there.
            fsHelper.createFile(incompleteFile);
        }
        catch (FileAlreadyExistsException e) {
            throw new IOException("incomplete chunk marker already exists: id=" + id, e);
        }

        try {
            //
            // Output members
            //

            ChunkOutput out = new ChunkOutput();

            out.info = info;

            // init output stream
            try {
                // If opening fails here, only the outer catch runs and only the marker is deleted;
                // a chunk file that already existed is left in place.
                out.stream = fsHelper.newOutputStream(chunkFile);
            }
            catch (FileAlreadyExistsException e) {
                throw new IOException("chunk already exists: id=" + id, e);
            }

            // The header goes to the raw file stream before wrapping, so callers of the wrapper
            // write only chunk data, and completeNewChunk expects header length plus chunk length
            // bytes in total.
            try {
                // write chunk header
                ioHelper.writeChunkInfo(out.stream, info);
                // wrap delegate override
                out.stream = outputStreamFactory.create(this, out.stream, info);
                // ChunkCacheOutputStream implements Aborter, so the same object serves as both the
                // data stream and the abort handle.
                out.aborter = (Aborter) out.stream;

                if (log.isDebugEnabled()) {
                    log.debug(String.format(
                            "Created new chunk file: id=%s chunkFile={%s} incompleteFile={%s}",
                            id,
                            chunkFile,
                            incompleteFile));
                }
                return out;
            }
            catch (Throwable t) {
                // init cleanup (on errors)
                try (
                    Closeable cfd = chunkFileDeleter;
                    OutputStream o = out.stream) {
                    // Resources close in reverse order: out.stream is closed first and the chunk
                    // file is deleted after it. A failure in either is added to t as suppressed,
                    // and the outer catch then removes the marker.
                    Util.dieOnJvmError(t);
                    // Rethrowing a caught Throwable compiles because the compiler's precise
                    // rethrow sees only IOException and unchecked types coming from the try block.
                    throw t;
                }
            }
        }
        catch (Throwable t) {
            // nested cleanup: will be the last inner cleanup to execute
            try (Closeable ifd = incompleteFileDeleter) {
                // Reached for every failure after the marker was created, including failures the
                // inner catch already handled, so the marker is always the last file removed.
                Util.dieOnJvmError(t);
                throw t;
            }
        }
    }

    void removeChunk(ChunkId id) throws IOException {
        Path chunkFile = pathFactory.createChunkPath(id);
        Path incompleteFile = pathFactory.createIncompletePath(id);

        if (log.isDebugEnabled()) {
            log.debug(String.format(
                    "Removing chunk: id=%s chunkFile={%s} incompleteFile={%s}",
                    id,
                    chunkFile,
                    incompleteFile));
        }

        // Removes the chunk whether or not it is complete.
        delete(chunkFile, incompleteFile);
    }

    /**
     * Removes any incomplete (or only-partially-written) chunks.
     *
     * @throws IOException
     *      if the removal operation fails
     */
    void removeIncompleteChunks() throws IOException {
        try {
            try (
                Stream<Path> stream = pathFactory.createIncompleteFilePathStream()) {
                // The cast adapts the stream's iterator method to Iterable so that for-each can
                // walk it; paths are produced lazily as the directories are read.
                for (Path incompleteFile: (Iterable<Path>) stream::iterator) {
                    // The chunk file is taken from the marker's own name and lies in the same
                    // sub-directory.
                    Path chunkFile = pathFactory.createChunkPathFromIncompletePath(incompleteFile);

                    delete(chunkFile, incompleteFile);
                }
            }
        }
        catch (DirectoryIteratorException e) {
            // Errors opening, iterating or closing a directory arrive wrapped in the unchecked
            // DirectoryIteratorException; the IOException inside is rethrown.
            throw e.getCause();
        }
    }

    /**
     * Returns (a possibly empty) list of the current cache members.
     * <p>
     * WARNING: this is an expensive method and should be used sparingly.
     */
    List<CacheMember> getMembers() throws IOException {
        try {
            // Closing this stream closes the top-level directory stream; flatMap closes each
            // sub-directory stream once it has been drained.
            try (Stream<Path> stream = pathFactory.createChunkFilePathStream()) {
                // Every regular file with a chunk-shaped name becomes a member, with its id parsed
                // from the name. Markers are not consulted, so a chunk that is still being written
                // is listed too.
                return stream
                        .map(pathFactory::createChunkIdFromChunkPath)
                        .map(CacheMember::new)
                        .collect(Collectors.toList());
            }
        }
        catch (DirectoryIteratorException e) {
            throw e.getCause();
        }
    }

    /**
     * Finishes a new chunk and returns the failure, or null on success. A null cause means the
     * writer closed normally. IOExceptions raised here are returned or attached as suppressed, not
     * thrown, and on any failure both files are deleted.
     */
    Throwable completeNewChunk(ChunkInfo info, Throwable cause) {
        Util.checkNull(info);

        Path chunkFile = pathFactory.createChunkPath(info.getChunkId());
        Path incompleteFile = pathFactory.createIncompletePath(info.getChunkId());

        try {
            try {
                // try to finish marking chunk as complete
                if (cause == null) {
                    long fileLength = fsHelper.size(chunkFile);
                    int chunkLength = info.getChunkLength();
                    // Example: with the 4096-byte header and a chunkLength of 1000, the file must
                    // be exactly 5096 bytes; any other size becomes the failure cause.
                    if (fileLength != ioHelper.getHeaderLength() + chunkLength) {
                        cause = new IOException(
                                String.format(
                                        "invalid chunk: inconsistent length: "
                                            + "fileLength=%d headerLength=%d chunkLength=%d",
                                        fileLength,
                                        ioHelper.getHeaderLength(),
                                        chunkLength));
                    }
                    else {
                        // Removing the marker is the step that makes the chunk visible to
                        // getChunkInput.
                        fsHelper.deleteIfExists(incompleteFile);
                    }
                }
            }
            finally {
                // Also runs when size or the marker delete threw; cause is still null in that
                // case, and the catch below handles it.
                if (cause != null) {
                    // failed: don't keep the incomplete chunk
                    log.info(
                            String.format(
                                "Removing chunk on failure: id=%s chunkFile={%s} incompleteFile={%s}",
                                info.getChunkId(),
                                chunkFile,
                                incompleteFile));
                    if (log.isDebugEnabled()) {
                        log.debug("Stack trace for failure", cause);
                    }

                    // If this delete throws, the catch below sees a non-null cause and attaches
                    // the error as suppressed.
                    delete(chunkFile, incompleteFile);
                }
            }
        }
        catch (IOException ioe) {
            // A null cause here means size or the marker delete failed; that error becomes the
            // result and both files are removed. Otherwise the error came from the failure-path
            // delete and is attached to the existing cause.
            if (cause == null) {
                cause = ioe;
                // failed: don't keep the incomplete chunk
                try {
                    delete(chunkFile, incompleteFile);
                }
                catch (IOException e) {
                    cause.addSuppressed(e);
                }
            }
            else {
                cause.addSuppressed(ioe);
            }
        }

        if (cause == null && log.isDebugEnabled()) {
            log.debug(
                    String.format(
                        "Chunk completed successfully: id=%s chunkFile={%s}",
                        info.getChunkId(),
                        chunkFile));
        }

        return cause;
    }

    //
    // Private methods
    //

    private void delete(Path chunkFile, Path incompleteFile) throws IOException {
        // The chunk file goes first: if deleting it fails, the marker is not touched, so the
        // leftover chunk stays hidden from getChunkInput and removeIncompleteChunks can still find
        // it.
        fsHelper.deleteIfExists(chunkFile);
        fsHelper.deleteIfExists(incompleteFile);
    }

    /**
     * The chunk file must be a regular file. The marker is checked only when incomplete chunks are
     * refused, so with allowIncomplete true, incompleteFileExists stays false in the error
     * messages.
     */
    private ChunkInput openChunk0(ChunkId id, boolean allowIncomplete) throws IOException {
        Path chunkFile = pathFactory.createChunkPath(id);
        Path incompleteFile = pathFactory.createIncompletePath(id);
        boolean chunkFileExists = false;
        boolean incompleteFileExists = false;

        if ((chunkFileExists = fsHelper.isRegularFile(chunkFile))
                /* XXX: this is a potential TOCTOU */ &&
                (allowIncomplete
                    || !(incompleteFileExists = fsHelper.isRegularFile(incompleteFile)))) {
            // open chunk

            ChunkInput in = new ChunkInput();

            try {
                in.stream = fsHelper.newInputStream(chunkFile);
                try {
                    if (allowIncomplete) {
                        // -1 turns off the length check, because the data of an incomplete chunk
                        // may be shorter than its header says.
                        in.info = ioHelper.readChunkInfo(in.stream, -1);
                    }
                    else {
                        // Passing the current size makes readChunkInfo require size equal to
                        // header length plus chunk length.
                        in.info = ioHelper.readChunkInfo(in.stream, fsHelper.size(chunkFile));
                    }
                    // The stream is returned positioned just after the header, so callers read
                    // chunk data directly.
                    return in;
                }
                catch (Throwable t) {
                    // init cleanup for failed stream open
                    try (InputStream i = in.stream) {
                        // If reading the header fails, the stream is closed before t is rethrown,
                        // and any close error is suppressed onto t.
                        Util.dieOnJvmError(t);
                        throw t;
                    }
                }
            }
            catch (NoSuchFileException e) {
                // A NoSuchFileException from opening or sizing the file, for example when the
                // chunk is removed after the existence check, is reported the same way as a
                // missing chunk.
                throw new NoSuchChunkException(
                        String.format(
                                "chunk file not found: id=%s allowIncomplete=%s"
                                + " chunkFileExists=%s incompleteFileExists=%s"
                                + " chunkFile={%s} incompleteFile={%s}",
                                id,
                                allowIncomplete,
                                chunkFileExists,
                                incompleteFileExists,
                                chunkFile,
                                incompleteFile),
                        e);
            }
        }
        else {
            // Reached when the chunk file is absent, or when incomplete chunks are refused and the
            // marker exists.
            throw new NoSuchChunkException(
                    String.format(
                            "chunk not found: id=%s allowIncomplete=%s"
                                + " chunkFileExists=%s incompleteFileExists=%s"
                                + " chunkFile={%s} incompleteFile={%s}",
                            id,
                            allowIncomplete,
                            chunkFileExists,
                            incompleteFileExists,
                            chunkFile,
                            incompleteFile));
        }
    }

    //
    // Nested types
    //

    static class CacheMember {

        //
        // Public members
        //

        final ChunkId id;

        //
        // Constructors
        //

        CacheMember(ChunkId id) {
            // A member holds only the id parsed from a chunk file name.
            Util.checkNull(id);

            this.id = id;
        }
    }
}
