/*
 * Looks under a base directory for a Java home laid out like one of the given patterns. Each
 * pattern is a chain of home directory names, then a bin directory name, then an executable name.
 * Patterns are tried in list order, and the first one whose every step exists yields the home
 * directory, not the executable. Each step must be a real directory or regular file, not a
 * symlink. Its name after toRealPath must also match the expected name under nameComparison. When
 * considerExecutability is false, the executable bit is not checked.
 */
package com.torrotix.air.agent.javahome;

import com.torrotix.air.agent.comm.FilesWrapper;

import java.io.IOException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiPredicate;

import org.apache.log4j.Logger;

public class JavaHomeSearcher {
    private static final Logger log = Logger.getLogger(JavaHomeSearcher.class);

    private final FilesWrapper filesWrapper;
    private final BiPredicate<Path, Path> nameComparison;
    private final List<JavaHomeSearcherFactory.PathPattern> patterns;
    private final boolean considerExecutability;

    JavaHomeSearcher(FilesWrapper filesWrapper,
                     BiPredicate<Path, Path> nameComparison,
                     List<JavaHomeSearcherFactory.PathPattern> patterns,
                     boolean considerExecutability) {
        this.filesWrapper =
                Objects.requireNonNull(filesWrapper, "filesWrapper");
        this.nameComparison =
                Objects.requireNonNull(nameComparison, "nameComparison");
        this.patterns = Objects.requireNonNull(patterns, "patterns");
        this.considerExecutability = considerExecutability;
    }

    public Optional<Path> search(Path base)
    throws IOException {
        // A null result from search0 means no pattern matched, and it becomes an empty Optional.
        return Optional.ofNullable(search0(base));
    }

    protected Path search0(Path base)
    throws IOException {
        for (JavaHomeSearcherFactory.PathPattern pattern : getPatterns()) {
            Path path = findJavaExe(base, pattern);

            if (path != null) {
                return path;
            }
        }

        return null;
    }

    protected BiPredicate<Path, Path> getNameComparison() {
        return nameComparison;
    }

    protected boolean isConsiderExecutability() {
        return considerExecutability;
    }

    protected List<JavaHomeSearcherFactory.PathPattern> getPatterns() {
        return patterns;
    }

    protected FilesWrapper getFilesWrapper() {
        return filesWrapper;
    }

    /**
     * Given base /x, home parts [jdk], bin "bin" and exe "java", this checks /x/jdk, then
     * /x/jdk/bin, then /x/jdk/bin/java, and returns /x/jdk. With no home parts, the base itself is
     * the home.
     */
    protected Path findJavaExe(Path base,
                               JavaHomeSearcherFactory.PathPattern pattern) {
        Path homeDir = base;

        for (Path part : pattern.getHomeParts()) {
            homeDir = homeDir.resolve(part);

            if (!isDirectoryWithExpectedName(homeDir, part)) {
                return null;
            }
        }

        Path bin = pattern.getBin();
        Path binDir = homeDir.resolve(bin);

        if (!isDirectoryWithExpectedName(binDir, bin)) {
            return null;
        }

        Path exe = pattern.getExe();
        Path exeFile = binDir.resolve(exe);

        if (isJavaExeWithExpectedName(exeFile, exe)) {
            return homeDir;
        }

        return null;
    }

    private boolean isDirectoryWithExpectedName(Path path, Path expectedName) {
        Path realName;

        // This looks bad, but it's not. Each check is *intentionally* written
        // top-down to avoid checking the real name when the quick check fails.
        // The real name check is rather expensive as it does interact with the
        // filesystem to resolve symlinks.
        return isDirectory(path) &&
                ((realName = getRealName(path)) != null) &&
                isNameEquals(realName, expectedName);
    }

    private boolean isJavaExeWithExpectedName(Path path, Path expectedName) {
        Path realName;

        // This looks bad, but it's not. Each check is *intentionally* written
        // top-down to avoid checking the real name when the quick check fails.
        // The real name check is rather expensive as it does interact with the
        // filesystem to resolve symlinks.
        return isRegularFile(path) &&
                isExecutable(path) &&
                ((realName = getRealName(path)) != null) &&
                isNameEquals(realName, expectedName);
    }

    private Path getRealName(Path path) {
        try {
            // This compares the file name of the fully resolved path rather than the name as
            // written. A resolution failure returns null, which makes the caller's check false.
            return path.toRealPath().getFileName();
        }
        catch (IOException e) {
            if (log.isDebugEnabled()) {
                log.debug(String.format("Path.toRealPath failed: path=[%s]",
                                        path),
                          e);
            }

            return null;
        }
    }

    protected boolean isDirectory(Path path) {
        // With NOFOLLOW_LINKS, a symlink to a directory fails this quick check, so homes reached
        // through links are not found.
        return getFilesWrapper().isDirectory(path, LinkOption.NOFOLLOW_LINKS);
    }

    protected boolean isRegularFile(Path path) {
        return getFilesWrapper().isRegularFile(path, LinkOption.NOFOLLOW_LINKS);
    }

    private boolean isExecutable(Path path) {
        // When executability is not considered, any regular file passes this step.
        return !isConsiderExecutability() || filesWrapper.isExecutable(path);
    }

    protected boolean isNameEquals(Path path, Path target) {
        return getNameComparison().test(path, target);
    }
}
