/*
 * Wraps file system operations behind a FilesWrapper so that directories can be checked, created,
 * compared, listed and deleted, with paths turned into absolute, normalized form. Directory is an
 * inner class that holds one path and uses the enclosing instance's wrapper. Its resolve methods
 * return only paths that lie strictly inside the directory after symbolic links are resolved, and
 * throw NotInDirectoryException otherwise. TempDirectory deletes its whole tree on close, so it
 * can be used with try-with-resources. toRealPath resolves links even when trailing parts of a
 * path do not exist, which the containment checks depend on.
 */
package com.torrotix.air.agent.comm;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileVisitResult;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttribute;
import java.util.Objects;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

public class PathUtils {
    private static final Logger log = Logger.getLogger(PathUtils.class);
    
    private final FilesWrapper filesWrapper;
    
    public PathUtils(final FilesWrapper filesWrapper) {
        this.filesWrapper = Objects.requireNonNull(filesWrapper);
    }
    
    /**
     * Accepts a path that does not exist yet, but throws NotDirectoryException if it exists and is
     * not a directory.
     */
    public Directory getDirectory(Path path) throws IOException {
        Directory dir = new Directory(path);
        dir.checkIsDirectoryOrDoesNotExist();
        return dir;
    }

    /**
     * Creates any missing parents as well; if the path exists as a non-directory, it throws
     * NotDirectoryException.
     */
    public Directory createDirectory(Path path) throws IOException {
        Directory dir = new Directory(path);
        dir.createDirectory();
        return dir;
    }

    public TempDirectory createTempDirectory(String prefix,
            FileAttribute<?>... attrs) throws IOException {
        return new TempDirectory(prefix, attrs);
    }
    
    public class Directory {
        private final Path path;
        
        /**
         * Standardizes the path. The dummy int only gives the raw constructor a different
         * signature, so listDirectories can wrap listed paths without standardizing them again.
         */
        private Directory(Path path) {
            this(0, standardize(path));
        }
        
        private Directory(int dummy, Path path) {
            this.path = Objects.requireNonNull(path);
        }

        public Path getPath() {
            return path;
        }
        
        public String getName() {
            return getPath().getFileName().toString();
        }
        
        @Override
        public String toString() {
            return getPath().toString();
        }
        
        /**
         * False both when the path is missing and when its attributes cannot be read; only
         * AccessDeniedException propagates.
         */
        public boolean exists() throws IOException {
            BasicFileAttributes attrs = getDirectoryAttributes("exists");
            return attrs != null && attrs.isDirectory();
        }

        public TempDirectory createTempDirectory(String prefix,
                FileAttribute<?>... attrs) throws IOException {
            createDirectory();
            return new TempDirectory(getPath(), prefix, attrs);
        }
        
        public boolean isSamePath(final Path path) throws IOException {
            Objects.requireNonNull(path);
            if(!exists())
                return false;
            
            final Path thisPath = getPath();
            try {
                return PathUtils.this.filesWrapper.isSameFile(thisPath, path);
            }
            catch(NoSuchFileException e) {
                if(log.isDebugEnabled()) {
                    String message = "isSamePath: returning false: directory does not exist: directory=[%s] path=[%s]";
                    // The debug message picks its cause by checking again: if this directory still
                    // exists, the missing side is the other path.
                    if(exists())
                        message = "isSamePath: returning false: path does not exist: directory=[%s] path=[%s]";
                    
                    log.debug(
                        String.format(message, 
                            thisPath, path), e);
                }
                return false;
            }
        }
        
        /**
         * True only for paths strictly below this directory. With directory /a/b and path
         * /a/b/c/d.txt, the parent /a/b/c has 3 names against 2, so the loop moves up once to
         * /a/b, and isSamePath returns true. For /a/b itself, the parent /a is already shallower,
         * so the result is false.
         */
        public boolean isDescendantPath(Path path) throws IOException {
            Objects.requireNonNull(path);
            Path thisPath = getPath();
            try {
                // Resolving links here lets a linked directory be compared with the real location
                // of the argument.
                thisPath = thisPath.toRealPath();
            }
            catch(NoSuchFileException e) {
                if(log.isDebugEnabled())
                    log.debug(
                        String.format("isDescendantPath: returning false: directory does not exist: directory=[%s] path=[%s]", 
                            thisPath, path), e);
                return false;
            }
            
            path = toRealPath(path);
            Path p = path.getParent();
            if(p == null)
                return false;
            
            // walk up until p is at the same depth as this directory
            for(int rootNameCount = thisPath.getNameCount(), pNameCount = p.getNameCount(); pNameCount > rootNameCount; pNameCount--)
                p = p.getParent();
            
            return isSamePath(p);
        }

        public boolean isSameOrDescendantPath(Path path) throws IOException {
            return isSamePath(path) || isDescendantPath(path);
        }
        
        /**
         * The argument may be relative or absolute; normalizing removes "..", so from /a/b the
         * input "../x" becomes /a/x and is rejected by checkContainment. Resolving to the
         * directory itself is rejected too.
         */
        public Path resolve(String path) throws IOException {
            Objects.requireNonNull(path);
            return checkContainment(standardize(getPath().resolve(path)));
        }
        
        public Path resolve(Path path) throws IOException {
            Objects.requireNonNull(path);
            return checkContainment(standardize(getPath().resolve(path)));
        }
        
        public void create() throws IOException {
            createDirectory();
        }
        
        public void delete() throws IOException {
            deleteFileTree(getPath());
        }
        
        /**
         * Resolves through the containment check first, so only trees inside this directory are
         * deleted.
         */
        public void deleteChildPath(Path child) throws IOException {
            deleteFileTree(resolve(child));
        }

        public Stream<Path> list() throws IOException {
            return filesWrapper.list(getPath());
        }
        
        /**
         * NOFOLLOW_LINKS leaves symbolic links to directories out of the result.
         */
        public Stream<Directory> listDirectories() throws IOException {
            return list()
                .filter((path)-> filesWrapper.isDirectory(path, LinkOption.NOFOLLOW_LINKS))
                .map((dir)->new Directory(0, dir));
        }
        
        /**
         * True only for direct children: the real path's parent must be this directory.
         */
        public boolean isChildPath(Path path) throws IOException {
            Path parent = toRealPath(path).getParent();
            return parent != null && isSamePath(parent);
        }
        
        private void checkIsDirectoryOrDoesNotExist() throws IOException {
            BasicFileAttributes attrs = getDirectoryAttributes("checkIsDirectoryOrDoesNotExist");
            if(attrs != null && !attrs.isDirectory())
                throw new NotDirectoryException(getPath().toString());
        }

        /**
         * AccessDeniedException is rethrown so permission problems are not mistaken for a missing
         * directory; any other IOException gives null.
         */
        private BasicFileAttributes getDirectoryAttributes(final String op) throws IOException {
            final Path path = getPath();
            
            try {
                return PathUtils.this.filesWrapper.readAttributes(path, BasicFileAttributes.class);
            }
            catch(final AccessDeniedException e) {
                throw e;
            }
            catch(final IOException e) {
                if(log.isDebugEnabled())
                    log.debug(String.format("%s: cannot read attributes: directory=[%s]", op, path), e);
                return null;
            }
        }

        /**
         * FileAlreadyExistsException is converted so that callers see the same
         * NotDirectoryException as from checkIsDirectoryOrDoesNotExist, with the original
         * exception kept as its cause.
         */
        private void createDirectory() throws IOException {
            try {
                PathUtils.this.filesWrapper.createDirectories(getPath());
            }
            catch(final FileAlreadyExistsException e) {
                throw (IOException)new NotDirectoryException(path.toString())
                    .initCause(e);
            }
        }
        
        private Path checkContainment(Path path) throws IOException {
            if(!isDescendantPath(path))
                throw new NotInDirectoryException(getPath().toString(), path.toString(),
                    "path not in directory");
                    
            return path;
        }
    }
    
    public class TempDirectory extends Directory implements Closeable {
        /**
         * Both constructors pass the new directory through the standardizing Directory
         * constructor.
         */
        private TempDirectory(String prefix, FileAttribute<?>... attrs)
                throws IOException {
            super(filesWrapper.createTempDirectory(prefix, attrs));
        }
    
        private TempDirectory(Path dir, String prefix, FileAttribute<?>... attrs)
                throws IOException {
            super(filesWrapper.createTempDirectory(dir, prefix, attrs));
        }
        
        @Override
        public void close() throws IOException {
            // Removes the temporary directory and everything in it.
            delete();
        }
    }
    
    /**
     * Files are removed when visited and directories after their contents, so each directory is
     * empty when deleted. deleteIfExists and the NoSuchFileException case tolerate entries that
     * vanish during the walk, while other visit failures propagate as in SimpleFileVisitor.
     */
    public void deleteFileTree(final Path root) throws IOException {
        class DeleteVisitor extends SimpleFileVisitor<Path> {
            @Override
            public FileVisitResult visitFile(Path file,
                    BasicFileAttributes attrs) throws IOException {
                filesWrapper.deleteIfExists(file);
                return FileVisitResult.CONTINUE;
            }
            
            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc)
                    throws IOException {
                // A failure while iterating a directory's entries stops the walk before it tries
                // to delete that directory.
                if(exc != null)
                    throw exc;
            
                filesWrapper.deleteIfExists(dir);
                return FileVisitResult.CONTINUE;
            }
            
            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc)
                    throws IOException {
                if(exc instanceof NoSuchFileException)
                    return FileVisitResult.CONTINUE;
                return super.visitFileFailed(file, exc);
            }
        }
        filesWrapper.walkFileTree(root, new DeleteVisitor());
    }
    
    /**
     * Takes over the task of {@link java.nio.file.Path#toRealPath(java.nio.file.LinkOption...)} but
     *  allows the path to run all the way to the root. Handles the case where all the elements of 
     *  the Path may not exist.
     */
    public Path toRealPath(Path path) throws IOException {
        try {
            return path.toRealPath();
        }
        catch(final NoSuchFileException e) {
            // may have a symbolic link anywhere along the way
            // must traverse the path so we can map it.
            path = standardize(path);
            return toRealPath0(path);
        }
    }

    /**
     * Resolves the parent recursively and re-appends the missing name. If /a/link points to /data,
     * then /a/link/new/f.txt, with new missing, gives /data/new then /data/new/f.txt.
     */
    private Path toRealPath0(Path path) throws IOException {

        Path parent = path.getParent();
        parent = toRealPath1(parent);
        return parent.resolve(path.getFileName());
    }

    /**
     * Returns the real path of the deepest existing ancestor, recursing through toRealPath0 while
     * segments are missing.
     */
    private Path toRealPath1(Path path) throws IOException {

        try {
            return path.toRealPath();
        }
        catch(final NoSuchFileException e) {}

        return toRealPath0(path);
    }
    
    /**
     * will make the path absolute and normalize it
     */
    public Path standardize(final Path path) {
        // Relative paths are resolved against the working directory, then "." and ".." segments
        // are removed without consulting the file system.
        return path.toAbsolutePath().normalize();
    }
    
}
