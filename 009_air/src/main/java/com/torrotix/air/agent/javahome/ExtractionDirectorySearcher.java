package com.torrotix.air.agent.javahome;

import com.torrotix.air.agent.comm.FilesWrapper;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Objects;

/**
 * Determines the extraction directory given information about the extraction
 * temp directory.
 */
class ExtractionDirectorySearcher {
    private static final String MACOSX_EA_PREFIX = "._";
    private static final String MACOSX_CONTENTS = "Contents";
    private final FilesWrapper filesWrapper;
    
    ExtractionDirectorySearcher(FilesWrapper filesWrapper) {
        this.filesWrapper = Objects.requireNonNull(filesWrapper);
    }

    /**
     * Returns the sole top-level directory only when it is the one entry left after skipping "._"
     * files, is a real directory and is not named "Contents". Any other layout gives tempDir. An
     * empty tempDir, or one holding only "._" files, throws BadJavaPackageException.
     */
    public Path search(Path tempDir) throws IOException {
        // If the archive contains a single directory (discounting any MacOS
        // extended attribute files), then that directory is used. Otherwise,
        // the temp directory is used.
        try (DirectoryStream<Path> paths = filesWrapper.newDirectoryStream(tempDir)) {
            Path possibleSingleDirectory = null;
            for (Path path: paths) {
                String name = path.getFileName().toString();
                if (name.startsWith(MACOSX_EA_PREFIX)) {
                    continue; // skip Mac OS extended attribute file
                }
                // This check comes before the type check, so any second usable entry, file or
                // directory, makes tempDir the answer.
                if (possibleSingleDirectory != null) {
                    return tempDir; // more than one usable file found
                }
                // With NOFOLLOW_LINKS a symbolic link to a directory is not treated as a
                // directory, so tempDir is used.
                if (!filesWrapper.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
                    return tempDir; // file found is not a directory
                }
                if (name.equals(MACOSX_CONTENTS)) {
                    return tempDir; // the contents directory from an app bundle in a Mac OS extracted archive
                }
                possibleSingleDirectory = path;
            }
            if (possibleSingleDirectory == null) {
                throw new BadJavaPackageException("package contained no usable files");
            }
            return possibleSingleDirectory;
        }
    }

}
