/*
 * Widens the search from the base to its whole subtree and returns the first home found. The base
 * is tried first. Then each immediate subdirectory is tried as a base before any of them is
 * descended into, and then each is searched recursively in listing order. There is no depth limit,
 * so the directory listing order decides which of several homes wins.
 */
package com.torrotix.air.agent.javahome;

import com.torrotix.air.agent.comm.FilesWrapper;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;

class JavaHomeSearcherDeep
extends JavaHomeSearcher {
    JavaHomeSearcherDeep(FilesWrapper filesWrapper,
                         BiPredicate<Path, Path> nameComparison,
                         List<JavaHomeSearcherFactory.PathPattern> patterns,
                         boolean considerExecutability) {
        super(filesWrapper, nameComparison, patterns, considerExecutability);
    }

    @Override
    protected Path search0(Path base) throws IOException {
        Path found = searchOnce(base);

        if (found != null) {
            return found;
        }

        return searchRecursive(base);
    }

    protected Path searchOnce(Path base)
    throws IOException {
        return super.search0(base);
    }

    private Path searchRecursive(Path directory)
    throws IOException {
        FilesWrapper files = getFilesWrapper();
        List<Path> dirs = new ArrayList<>();

        try (DirectoryStream<Path> stream =
                files.newDirectoryStream(directory, this::isDirectory)) {

            for (Path path : stream) {
                Path found = searchOnce(path);

                if (found != null) {
                    return found;
                }

                // A child is kept for later descent only after its own pattern check found
                // nothing.
                dirs.add(path);
            }
        }

        for (Path dir : dirs) {
            Path found = searchRecursive(dir);

            if (found != null) {
                return found;
            }
        }

        return null;
    }
}
