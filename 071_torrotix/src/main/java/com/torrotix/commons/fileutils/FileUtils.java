package com.torrotix.commons.fileutils;

import com.torrotix.commons.util.Paths;
import com.torrotix.commons.util.UnsafePathException;
import com.torrotix.commons.util.logging.LogUtil;
import com.torrotix.commons.util.unix.Unix;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;

/**
 * Utility class for managing files.
 * <p>
 * There are a few acronyms used in this class:
 * <ul>
 * <li>KB: Kilobyte: An order of magnitude of bytes: 1,024.0 bytes</li>
 * <li>MB: Megabyte: An order of magnitude of bytes: 1,048,576.0 bytes</li>
 * <li>GB: Gigabyte: An order of magnitude of bytes: 1,073,741,824.0 bytes</li>
 * </ul>
 */
public final class FileUtils {
    private static final Logger log = Logger.getLogger(FileUtils.class);

    /**
     * Set by the system property named after this class plus ".disableJava7Features".
     * Boolean.getBoolean is true only for the value "true", ignoring case. It is read once at
     * class initialization, so changing the property later has no effect.
     */
    private static final boolean DISABLE_JAVA_7_FEATURES = Boolean.getBoolean(
            FileUtils.class.getName() + ".disableJava7Features");

    /**
     * Holder class: Unix is constructed only on first access to unix, and class initialization
     * makes that thread-safe.
     */
    private static final class UnixInitializer {
        static final Unix unix = new Unix();
    }

    /**
     * Initialization-on-demand holder idiom allows lazy init in a thread-safe way
     */
    private static final class Java7Initializer {
        final static Method toPath;
        final static Method isSymbolicLink;
        final static Method readSymbolicLink;
        final static Class<?> NotLinkException;

        static {
            // Static finals can be assigned only once, so lookups go into locals first and are
            // copied over at the end.
            Method tp = null;
            Method is = null;
            Method rs = null;
            Class<?> nl = null;

            // With the property set, all four stay null and every caller takes its pre-java7
            // branch.
            if (!DISABLE_JAVA_7_FEATURES) {

                try {
                    tp = File.class.getMethod("toPath");

                    Class<?> path = Class.forName("java.nio.file.Path");
                    Class<?> files = Class.forName("java.nio.file.Files");

                    is = files.getMethod("isSymbolicLink", path);
                    rs = files.getMethod("readSymbolicLink", path);

                    nl = Class.forName("java.nio.file.NotLinkException");
                }
                catch (Throwable t) {
                    // Catching Throwable also covers linkage errors. All four are reset together
                    // so a partial lookup never leaves some fields set and others null. Callers
                    // test one field and then use the others.
                    tp = null;
                    is = null;
                    rs = null;
                    nl = null;
                }
            }

            toPath = tp;
            isSymbolicLink = is;
            readSymbolicLink = rs;
            NotLinkException = nl;
        }
    }

    /**
     * A 1024 constant of bytes in a KB
     */
    public final static double KB = 1024;
    /**
     * A 1024 constant of KBs in a MB
     */
    public final static double MB = KB * 1024;
    /**
     * A 1024 constant of MBs in a GB
     */
    public final static double GB = MB * 1024;

    /**
     * Asserts that a directory exists with the given path
     *
     * @param directory The directory path.
     *
     * @return The File object referencing the directory on disk
     */
    public static File assertDirectory(String directory) {
        File file = new File(directory);

        return assertDirectory(file);
    }

    /**
     * Asserts that the directory (and any necessary parent directories) exists
     * on disk, creating them if needed. If the directory cannot be created, the
     * operation will fail.
     *
     * @param directory The directory path.
     *
     * @return The directory File object, without any trailing "/." parts.
     */
    public static File assertDirectory(File directory) {
        // remove appended "/."
        while (directory.getPath().endsWith(File.separator + ".")) {
            // Each pass drops one trailing "/." so "out/./." becomes "out", and the File returned
            // has no such tail.
            directory = directory.getParentFile();
        }

        // mkdirs returns false when the directory already exists, so false is an error only when
        // no directory is there afterwards. This also tolerates another thread or process creating
        // it at the same time. A regular file at this path causes IllegalStateException.
        if (!directory.mkdirs()) {
            if (!directory.isDirectory()) {
                throw new IllegalStateException("Failed to create directory " +
                        directory);
            }
        }

        return directory;
    }

    /**
     * Deletes a file on disk. All sub files and directories will be deleted.
     *
     * @param file The file to delete.
     *
     * @return true if the file is deleted.
     */
    public static boolean deleteFile(File file) {
        // isDirectory follows links, so a link to a directory has its target's contents deleted
        // before the link itself; deleteFileSafely stops at links.
        if (file.isDirectory()) {
            File[] files = listFiles(file);

            for (File file2 : files) {
                deleteFile(file2);
            }
        }

        // Results of the child deletions are ignored. A directory whose children could not all be
        // removed fails here, so false also reports anything left inside.
        return file.delete();
    }

    /**
     * Safely deletes a file on disk. Symbolic links are not followed
     *
     * @param file The file to delete.
     *
     * @return true if the file is deleted.
     */
    public static boolean deleteFileSafely(File file) throws IOException {

        // A link to a directory is not entered; delete() then removes only the link and leaves the
        // target untouched.
        if (file.isDirectory() && !isSymlink(file)) {
            for (File f : listFiles(file)) {
                deleteFileSafely(f);
            }
        }

        return file.delete();
    }

    /**
     * Deletes all the files directly contained in a directory, but not the
     * directory itself. Any sub directories and their contents will remain
     * untouched.
     *
     * @param file The directory to have all of its files removed.
     *
     * @return true if files were deleted.
     */
    public static boolean deleteDirectoryFiles(File file) {
        boolean result = false;

        if (file.isDirectory()) {
            File[] files = listFiles(file);

            for (File file2 : files) {
                // isFile skips subdirectories, so only single files are removed here. A link to a
                // file counts as a file, and only the link is removed.
                if (file2.isFile() && deleteFile(file2)) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Deletes all the files directly contained in a directory, but not the
     * directory itself and not following symbolic links. Any sub directories
     * and their contents will remain untouched.
     *
     * @param file The directory to have all of its files removed.
     *
     * @return true if files were deleted.
     */
    public static boolean deleteDirectoryFilesSafely(File file) throws IOException {
        boolean result = false;

        // A directory that is itself a link is left alone, and false is returned.
        if (file.isDirectory() && !isSymlink(file)) {
            for (File f : listFiles(file)) {
                if (f.isFile() && deleteFileSafely(f)) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Copies a source file to a destination.
     *
     * @param source A source file. Can be a directory. If a directory is being
     * copied, the destination must also be a directory.
     * @param dest A destination file. Can be a directory.
     *
     * @throws IOException
     */
    public static void copyFile(File source, File dest) throws IOException {
        // Links to directories are followed, so their contents are copied as real files.
        if (source.isDirectory()) {
            // The destination directory is created even when the source directory is empty.
            assertDirectory(dest);

            File[] files = listFiles(source);

            for (File file1 : files) {
                copyFile(file1, new File(dest, file1.getName()));
            }
        }
        else {
            // FileOutputStream cannot create missing parents, so they are made first. dest must
            // have a parent component; for a bare name getParentFile gives null, and
            // assertDirectory fails with NullPointerException.
            File targetDir = dest.getParentFile();
            assertDirectory(targetDir);

            FileInputStream in = null;
            FileOutputStream out = null;

            try {
                in = new FileInputStream(source);
                // FileOutputStream truncates an existing dest, so earlier content is replaced, not
                // appended to.
                out = new FileOutputStream(dest);

                int bytesRead = 0;
                byte[] bytes = new byte[1024];

                // A FileInputStream given a non-empty buffer returns at least one byte until end
                // of file, so stopping below 1 ends exactly at -1.
                while ((bytesRead = in.read(bytes)) > 0) {
                    out.write(bytes, 0, bytesRead);
                }
            }
            finally {
                if (in != null) {
                    in.close();
                }

                if (out != null) {
                    out.close();
                }
            }
        }
    }

    /**
     * Performs a copy like {@link #copyFile(File, File)}, but returns a list of
     * the newly created files for further operations.
     */
    public static File[] copyFiles(File source, File dest) throws IOException {
        List<File> destFileList = new ArrayList<File>();
        copyFiles(destFileList, source, dest);

        return destFileList.toArray(new File[destFileList.size()]);
    }

    /**
     * Copies source to dest, adding every copied file to destFileList.
     */
    private static void copyFiles(List<File> destFileList, File source, File dest) throws IOException {
        // Copies like copyFile but records only copied files. Directories created on the way are
        // not in the list, and the order follows the directory listings, depth first.
        if (source.isDirectory()) {
            assertDirectory(dest);

            File[] files = listFiles(source);

            for (File file1 : files) {
                copyFiles(destFileList, file1, new File(dest, file1.getName()));
            }
        }
        else {
            File targetDir = dest.getParentFile();
            assertDirectory(targetDir);

            FileInputStream in = new FileInputStream(source);
            FileOutputStream out = null;

            try {
                out = new FileOutputStream(dest);

                int bytesRead = 0;
                byte[] bytes = new byte[1024];

                while ((bytesRead = in.read(bytes)) > 0) {
                    out.write(bytes, 0, bytesRead);
                }
            }
            finally {
                in.close();

                if (out != null) {
                    out.close();
                }
            }

            destFileList.add(dest);
        }
    }

    /**
     * Recursively iterates through the directory and collects all of its sub
     * directories' files. The iteration will only run forward. Empty
     * directories and directories without any files in their respective trees
     * will not produce any results.
     *
     * Any files currently absent in this tree's file system in the directory
     * will not be included.
     *
     * 'Tree' pertains to the given directory and all of its sub directories and
     * their respective files and sub directories.
     *
     * @param directory A directory to check
     *
     * @return An iterator of the files
     */
    public static Iterator<File> getDirectoryFiles(File directory) {
        // The whole tree is listed before this returns; later changes on disk do not show in the
        // iterator.
        List<File> files = new ArrayList<File>();
        getDirectoryFiles(files, directory, null, false);

        return files.iterator();
    }

    /**
     * Recursively iterates through the directory and collects all of its
     * matching sub directories' files. The iteration will only run forward.
     * Empty directories and directories without any files matching the filter
     * in their respective trees will not produce any results.
     *
     * Any files currently absent in this tree's file system in the directory
     * will not be included.
     *
     * 'Tree' pertains to the given directory and all of its sub directories and
     * their respective files and sub directories.
     *
     * @param directory A directory to check
     * @param filter A file filter to weed out unwanted results. Can be
     * null
     *
     * @return An iterator of the matching files
     */
    public static Iterator<File> getDirectoryFiles(File directory,
    FileFilter filter) {
        List<File> files = new ArrayList<File>();
        getDirectoryFiles(files, directory, filter, false);

        return files.iterator();
    }

    /**
     * Like getDirectoryFiles, but directories in the tree appear in the result too, each before
     * its own contents.
     */
    public static Iterator<File> getDirectoryFilesAndDirectories(
    File directory) {
        return getDirectoryFilesAndDirectories(directory, null);
    }

    /**
     * The filter is checked only against files; every directory is still listed and searched.
     */
    public static Iterator<File> getDirectoryFilesAndDirectories(
    File directory, FileFilter filter) {
        List<File> files = new ArrayList<File>();
        getDirectoryFiles(files, directory, filter, true);

        return files.iterator();
    }

    /**
     * A method to recursively iterate over a directory look for files
     *
     * @param resultList The list to place the files
     * @param directory The directory to iterate over
     * @param filter An optional filter for files
     * @param includeDirs True if the final result should include all of the
     * directories found
     */
    private static void getDirectoryFiles(List<File> resultList,
    File directory, FileFilter filter, boolean includeDirs) {
        // The filter applies only to files. Every directory is descended into, and with
        // includeDirs every directory is added whatever the filter says.
        if (directory.isDirectory()) {
            File[] files = listFiles(directory);

            for (File file : files) {

                if (file.isDirectory()) {
                    if (includeDirs) {
                        resultList.add(file);
                    }

                    getDirectoryFiles(resultList, file, filter, includeDirs);
                }
                else {
                    if (filter == null || filter.accept(file)) {
                        resultList.add(file);
                    }
                }
            }
        }
    }

    /**
     * Iterates through the directory. Any file and child file
     * can be filtered through the filter.
     *
     * @param directory The directory to grab the files from
     * @param filter The filter to select the candidate files. Can be null
     *
     * @return An iteration of the files
     */
    public static Iterator<File> getFilteredDirectoryFilesAndDirectories(
    File directory, FileFilter filter) {
        List<File> files = new ArrayList<File>();
        getFilteredDirectoryFilesAndDirectories(files, directory, filter);

        return files.iterator();
    }

    /**
     * A method to iterate over a directory look for files
     *
     * @param resultList The list to place the files
     * @param directory The directory to iterate over
     * @param filter An optional filter for files and directories
     */
    private static void getFilteredDirectoryFilesAndDirectories(
    List<File> resultList, File directory, FileFilter filter) {
        if (directory.isDirectory()) {
            File[] files = listFiles(directory);

            for (File file : files) {

                // Here the filter applies to directories as well. A rejected directory is still
                // searched, so its accepted children can appear without it.
                if (filter == null
                || filter.accept(file)) {
                    resultList.add(file);
                }

                if (file.isDirectory()) {
                    getFilteredDirectoryFilesAndDirectories(resultList, file,
                            filter);
                }
            }
        }
    }

    /**
     * Check to see if the path is absolute. This method may give false
     * positives.
     *
     * @param path The path to check.
     *
     * @return true if the path is absolute.
     */
    public static boolean isAbsolutePath(String path) {
        if (path == null) {
            throw new IllegalArgumentException("Path parameter must not be null.");
        }
        // Three shapes count as absolute: a leading "/", two leading separators (a UNC share), and
        // a separator right after a one-character prefix and colon. The last test runs on every
        // platform, so on Unix "a:/b" is reported absolute too, which is the false positive the
        // method comment allows.
        boolean absolute = false;

        if (path.startsWith("/")) {
            absolute = true;
        }
        if (path.startsWith(File.separator + File.separator)) {
            absolute = true;
        }
        if (path.indexOf(":" + File.separator) == 1) {
            absolute = true;
        }

        return absolute;
    }

    /**
     * Returns the name of the file without its extension
     *
     * @param file The file to get the name for
     *
     * @return The name without the extension
     */
    public static String getNameMinusExtension(File file) {
        String name = file.getName();
        // The last dot is taken: "app.tar.gz" gives "app.tar", ".profile" gives an empty string,
        // and a name without a dot is returned whole.
        int index = name.lastIndexOf(".");
        if (index >= 0) {
            name = name.substring(0, index);
        }

        return name;
    }

    /**
     * Returns the relative path of the filename relative to the given directory
     * parameter.
     *
     * @param directory The parent directory used as the path base.
     * @param file The file under directory.
     *
     * @return The relative path of the file relative to directory.
     */
    public static String getRelativeFileName(File directory, File file) {
        if (directory == null) {
            throw new IllegalArgumentException("The parameter directory must be non-null.");
        }
        if (file == null) {
            throw new IllegalArgumentException("The parameter file must be non-null.");
        }

        // Both sides are made absolute and normalized so the prefix tests compare like with like.
        String directoryName = getNormalizedName(directory);
        String fileName = getNormalizedName(file);

        if (fileName.equals(directoryName)) {
            return ".";
        }
        else if (fileName.startsWith(withTrailingSeparator(directoryName))) {
            // Example: directory /a/b and file /a/b/c/d.txt give "c/d.txt"; the separator after
            // the directory name is skipped.
            return fileName.substring(withTrailingSeparator(directoryName).length());
        }
        else {
            StringBuffer path = new StringBuffer();
            // Walks up the directory's existing ancestors, adding "../" per level until one is a
            // prefix of the file. Example: directory /a/b and file /a/x.txt give "../x.txt".
            // getParentDirectory throws IllegalArgumentException when directory does not exist.
            for (File dirParent = getParentDirectory(directory);
                    dirParent != null && dirParent.exists();
                    dirParent = dirParent.getParentFile()) { // assumes absolute path
                path.append("..");
                path.append(File.separator);

                directoryName = withTrailingSeparator(getNormalizedName(dirParent));
                if (fileName.startsWith(directoryName)) {
                    path.append(fileName.substring(directoryName.length()));
                    return path.toString();
                }
            }
        }
        // Reached when no ancestor matched, including when the walk runs past the root.
        throw new IllegalArgumentException("No relative path exists.");
    }

    /**
     * Returns the name with a single trailing separator.
     */
    private static String withTrailingSeparator(String name) {
        return name.endsWith(File.separator) ? name : name + File.separator;
    }

    /**
     * Gets a normalized file name. The File object is created to get the
     * absolute path of the file. That name is normalized and returned to the
     * caller.
     *
     * @param file The file to normalize.
     *
     * @return The normalized path.
     */
    public static String getNormalizedName(File file) {
        if (file == null) {
            throw new IllegalArgumentException("The parameter file must be non-null.");
        }
        String name = file.getAbsolutePath();

        return getNormalizedName(name);
    }

    /**
     * Get the normalized name of a path. The path is converted to a normalized
     * path for this file system.
     *
     * @param path The path to normalize.
     *
     * @return The normalized path.
     */
    public static String getNormalizedName(
    String path) {
        if (path == null) {
            throw new IllegalArgumentException("The parameter path must be non-null.");
        }
        // Separators are unified first so every test below only ever sees File.separator.
        path = fixFileSeparator(path);

        boolean isAbsolute = isAbsolutePath(path);
        boolean isUNC = isUncPath(path);
        boolean trailingSlash = path.endsWith(File.separator);
        Character drive = null;

        // A drive prefix is cut off before tokenizing so "C:" is not taken as a name. Because the
        // length must exceed 2, a bare "C:" is kept as an ordinary name.
        if (path.length() > 2) {
            if (path.charAt(1) == ':' && Character.isLetter(path.charAt(0))) {
                drive = Character.valueOf(path.charAt(0));
                path = path.substring(2);
            }
        }

        // Tokenize
        Stack<String> nameStack = new Stack<String>();

        // StringTokenizer drops empty tokens, so repeated separators collapse: "a//b" gives "a/b".
        StringTokenizer tokenizer = new StringTokenizer(path,
                File.separator, false);
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();

            // ".." cancels the previous name unless that name is also "..". With nothing left to
            // cancel, a relative path keeps the ".." and an absolute one drops it, since nothing
            // lies above the root. Examples with "/": "a/../../b" gives "../b", and "/../b" gives
            // "/b".
            if (token.equals("..")) {
                if (!nameStack.isEmpty() && !nameStack.peek().equals("..")) {
                    nameStack.pop();
                }
                else if (!isAbsolute) {
                    nameStack.push(token);
                }
            }
            else if (token.equals(".")) {
                continue;
            }
            else {
                nameStack.push(token);
            }
        }

        // Build the normalized path
        StringBuilder normal = new StringBuilder();

        // Example on Windows: "C:\a\.\b\..\c" gives "C:\a\c".
        if (drive != null) {
            normal.append(drive);
            normal.append(':');
        }
        // A UNC path gets its second leading separator back, since tokenizing dropped both.
        // Example: "//host/share/./x" gives "//host/share/x".
        if (isAbsolute) {
            normal.append(File.separator);
            if (isUNC) {
                normal.append(File.separator);
            }
        }
        for (int i = 0; i < nameStack.size(); i++) {
            String part = nameStack.get(i);
            normal.append(part);

            if (i != (nameStack.size() - 1)) {
                normal.append(File.separatorChar);
            }
        }

        String result = normal.toString();

        // Everything cancelled out on a relative path: "a/.." gives ".".
        if (result.length() == 0) {
            result = ".";
        }

        // A trailing separator on the input is kept, so "/a/b/" gives "/a/b/". The root "/"
        // already ends with one, so it is not doubled.
        if (trailingSlash) {
            if (!result.endsWith(File.separator)) {
                result = result + File.separator;
            }
        }

        return result;
    }

    /**
     * Checks to see if the path is a UNC path; if so this returns true.
     *
     * @param path The path to check
     *
     * @return True if the path is a UNC path
     */
    private static boolean isUncPath(String path) {
        // Exactly two leading separators mark a UNC path. A path of just two separators counts,
        // and three or more do not.
        boolean result = false;

        if (path.startsWith(File.separator + File.separator)) {
            if (path.length() == 2) {
                result = true;
            }
            else if (path.charAt(2) != File.separatorChar) { // 3rd char is not /
                result = true;
            }
        }

        return result;
    }

    /**
     * Fix the paths that don't belong to the system.
     *
     * @param filename The path to replace.
     *
     * @return The fixed path. The path is copied whether it is different or not.
     */
    public static String fixFileSeparator(String filename) {
        String name = filename;

        // Both slash kinds map to the platform separator, so on Unix a backslash inside a file
        // name also becomes "/". A null input is returned as null.
        if (name != null) {
            name = name.replace('/', File.separatorChar);
            name = name.replace('\\', File.separatorChar);
        }

        return name;
    }

    /**
     * Returns the parent directory of the File parameter. The file name doesn't
     * matter - all that is required for the directory to be returned is the
     * parent directory. The File passed in must exist.
     *
     * @param file The file
     *
     * @return The parent directory, unless the file is a root directory
     */
    public static File getParentDirectory(File file) {
        if (file == null || !file.exists()) {
            throw new IllegalArgumentException("File is null or does not exist.");
        }
        // The name is absolute and normalized, so the parent is found by cutting at the last
        // separator.
        String filename = getNormalizedName(file);

        int index = filename.lastIndexOf(File.separator);
        if (index > 0) {
            File parent = new File(filename.substring(0, index));

            return parent;
        }

        return null;
    }

    /**
     * A variable length string with a decimal used for display that
     * represents the byte amount. The string will be either of these two
     * examples:<br>
     * 127 bytes<br>
     * 127.12 bytes (shows a 2 digit decimal)
     *
     * The display locale used will be the default one from the system.
     *
     * @param size The size to convert to bytes.
     *
     * @return The byte amount string that denotes the size.
     */
    public static String getBytes(long size) {
        return getBytes(size, Locale.getDefault());
    }

    /**
     * Converts a file to a bytes string. The string will be either of these
     * two examples:<br>
     * 127 bytes<br>
     * 127.12 bytes (shows a 2 digit decimal)
     *
     * The display locale used will be the default one from the system.
     *
     * @param file The file to convert.
     *
     * @return The byte string of the file length.
     */
    public static String getBytes(File file) {
        return getBytes(file, Locale.getDefault());
    }

    /**
     * Converts a file length to a bytes string. The string will be either
     * of these two examples:<br>
     * 127 bytes<br>
     * 127.12 bytes (shows a 2 digit decimal)
     *
     * @param file The file to convert.
     * @param locale The desired locale for displaying the value
     *
     * @return The byte string of the file length.
     */
    public static String getBytes(File file, Locale locale) {
        return getBytes(file.length(), locale);
    }

    /**
     * Converts amount of bytes to a bytes string. The string will be either
     * of these two examples:<br>
     * 127 bytes<br>
     * 127.12 bytes (shows a 2 digit decimal)
     *
     * @param size The size to convert to bytes.
     * @param locale The desired locale for displaying the value
     *
     * @return The byte amount string that denotes the size.
     */
    public static String getBytes(long size, Locale locale) {
        // NumberFormat uses the locale's grouping and decimal marks: 1234567 in Locale.US gives
        // "1,234,567 bytes". A long has no fraction, so none is ever shown here.
        NumberFormat format = NumberFormat.getInstance(locale);
        format.setMaximumFractionDigits(2);
        return format.format(size) + " bytes";
    }

    /**
     * A variable length string with a decimal used for display that
     * represents the KB amount. The string will be either of these two
     * examples:
     *
     * 127 KB 127.12 KB (shows a 2 digit decimal)
     *
     * The display locale used will be the default one from the system.
     *
     * @param size The size to convert to KB's.
     *
     * @return The KB amount string that denotes the size.
     */
    public static String getKiloBytes(long size) {
        return getKiloBytes(size, Locale.getDefault());
    }

    /**
     * Converts a file length to a KB string. The string will be either of
     * these two examples:
     *
     * 127 KB 127.12 KB (shows a 2 digit decimal)
     *
     * The display locale used will be the default one from the system.
     *
     * @param file The file to convert.
     *
     * @return The KB string of the file length.
     */
    public static String getKiloBytes(File file) {
        return getKiloBytes(file.length());
    }

    /**
     * Converts a file length to a KB string. The string will be either of
     * these two examples:
     *
     * 127 KB 127.12 KB (shows a 2 digit decimal)
     *
     * @param file The file to convert.
     * @param locale The desired locale for displaying the value
     *
     * @return The KB string of the file length.
     */
    public static String getKiloBytes(File file, Locale locale) {
        return getKiloBytes(file.length(), locale);
    }

    /**
     * Converts a long size to a KB string. The string will be either of
     * these two examples:
     *
     * 127 KB 127.12 KB (shows a 2 digit decimal)
     *
     * @param size The size in byte notation
     * @param locale The desired locale for displaying the value
     *
     * @return The KB string of the size.
     */
    public static String getKiloBytes(long size, Locale locale) {
        NumberFormat format = NumberFormat.getInstance(locale);
        format.setMaximumFractionDigits(2);
        // KB is a double, so the division keeps the fraction: 1536 gives "1.5 KB" in Locale.US.
        // NumberFormat rounds half-even to two places.
        return format.format(size / KB) + " KB";
    }

    /**
     * A variable length string with a decimal used for display that
     * represents the MB amount. The string will be either of these two
     * examples:
     *
     * 127 MB 127.12 MB (shows a 2 digit decimal)
     *
     * The display locale used will be the default one from the system.
     *
     * @param size The size to convert to MB's.
     *
     * @return The MB amount string that denotes the size.
     */
    public static String getMegaBytes(long size) {
        return getMegaBytes(size, Locale.getDefault());
    }

    /**
     * Converts a file length to a MB string. The string will be either of
     * these two examples:
     *
     * 127 MB 127.12 MB (shows a 2 digit decimal)
     *
     * The display locale used will be the default one from the system.
     *
     * @param file The file to convert.
     *
     * @return The MB string of the file length.
     */
    public static String getMegaBytes(File file) {
        return getMegaBytes(file.length());
    }

    /**
     * Converts a file length to a MB string. The string will be either of
     * these two examples:
     *
     * 127 MB 127.12 MB (shows a 2 digit decimal)
     *
     * @param file The file to convert.
     * @param locale The desired locale for displaying the value
     *
     * @return The MB string of the file length.
     */
    public static String getMegaBytes(File file, Locale locale) {
        return getMegaBytes(file.length(), locale);
    }

    /**
     * Converts a long size to a MB string. The string will be either of
     * these two examples:
     *
     * 127 MB 127.12 MB (shows a 2 digit decimal)
     *
     * @param size The size in byte notation
     * @param locale The desired locale for displaying the value
     *
     * @return The MB string of the size.
     */
    public static String getMegaBytes(long size, Locale locale) {
        NumberFormat format = NumberFormat.getInstance(locale);
        format.setMaximumFractionDigits(2);
        // In Locale.US, 5,767,168 bytes gives "5.5 MB" and 1,000,000 bytes gives "0.95 MB".
        return format.format(size / MB) + " MB";
    }

    /**
     * A variable length string with a decimal used for display that
     * represents the GB amount. The string will be either of these two
     * examples:
     *
     * 127 GB 127.12 GB (shows a 2 digit decimal)
     *
     * The display locale used will be the default one from the system.
     *
     * @param size The size to convert to GB's.
     *
     * @return The GB amount string that denotes the size.
     */
    public static String getGigaBytes(long size) {
        return getGigaBytes(size, Locale.getDefault());
    }

    /**
     * Converts a file length to a GB string. The string will be either of
     * these two examples:
     *
     * 127 GB 127.12 GB (shows a 2 digit decimal)
     *
     * The display locale used will be the default one from the system.
     *
     * @param file The file to convert.
     *
     * @return The GB string of the file length.
     */
    public static String getGigaBytes(File file) {
        return getGigaBytes(file.length());
    }

    /**
     * Converts a file length to a GB string. The string will be either of
     * these two examples:
     *
     * 127 GB 127.12 GB (shows a 2 digit decimal)
     *
     * @param file The file to convert.
     * @param locale The desired locale for displaying the value
     *
     * @return The GB string of the file length.
     */
    public static String getGigaBytes(File file, Locale locale) {
        return getGigaBytes(file.length(), locale);
    }

    /**
     * Converts a long size to a GB string. The string will be either of
     * these two examples:
     *
     * 127 GB 127.12 GB (shows a 2 digit decimal)
     *
     * @param size The size in byte notation
     * @param locale The desired locale for displaying the value
     *
     * @return The GB string of the size.
     */
    public static String getGigaBytes(long size, Locale locale) {
        NumberFormat format = NumberFormat.getInstance(locale);
        format.setMaximumFractionDigits(2);
        // In Locale.US, 1,610,612,736 bytes gives "1.5 GB".
        return format.format(size / GB) + " GB";
    }

    /**
     * A variable length string with a decimal used for display that
     * represents the nearest byte amount. The string will be either of
     * these two examples:
     *
     * 127 bytes 127.12 bytes (shows a 2 digit decimal)
     *
     * The display locale used will be the default one from the system.
     *
     * @param size The size to convert into a human readable form.
     *
     * @return The amount string that denotes the size.
     */
    public static String getNearestBytes(long size) {
        return getNearestBytes(size, Locale.getDefault());
    }

    /**
     * Converts a file to a (nearest) byte string. The string will be either
     * of these two examples:
     *
     * 127 bytes 127.12 Bytes (shows a 2 digit decimal)
     *
     * The display locale used will be the default one from the system.
     *
     * @param file The file to convert.
     *
     * @return The nearest unit string of the file length.
     */
    public static String getNearestBytes(File file) {
        return getNearestBytes(file.length());
    }

    /**
     * Converts a file length to a (nearest) byte string. The string will be
     * either of these two examples:
     *
     * 127 bytes 127.12 bytes (shows a 2 digit decimal)
     *
     * @param file The file to convert.
     * @param locale The desired locale for displaying the value
     *
     * @return The nearest unit string of the file length.
     */
    public static String getNearestBytes(File file, Locale locale) {
        return getNearestBytes(file.length(), locale);
    }

    /**
     * Converts a long size to a (nearest) byte string. The string will be
     * either of these two examples:
     *
     * 127 bytes 127.12 bytes (shows a 2 digit decimal)
     *
     * @param size The size in byte notation
     * @param locale The desired locale for displaying the value
     *
     * @return The nearest unit string of the size.
     */
    public static String getNearestBytes(long size, Locale locale) {
        // Thresholds are inclusive, so in Locale.US exactly 1024 gives "1 KB" and 1023 gives
        // "1,023 bytes". Negative sizes fall through to bytes.
        if (size >= (GB)) {
            return getGigaBytes(size, locale);
        }
        else if (size >= (MB)) {
            return getMegaBytes(size, locale);
        }
        else if (size >= (KB)) {
            return getKiloBytes(size, locale);
        }
        else {
            return getBytes(size, locale);
        }
    }

    /**
     * Returns the relative representation of a list of files.
     *
     * @param files A list of files to iterate over.
     *
     * @return A path separator separated string of paths. An empty string will
     * be returned if there are no files or the files object is null.
     */
    public static String getRelativePath(List<File> files) {
        // Paths are made relative to getCWD(), so the result depends on the working directory at
        // call time.
        return getRelativePath(getCWD(), files);
    }

    /**
     * Returns the relative representation of a list of paths relative to a
     * directory.
     *
     * @param directory The parent directory such that the paths returned are
     * relative to this directory.
     * @param files A list of files to iterate over.
     *
     * @return A path separator separated string of paths. An empty string will
     * be returned if there are no files or the files object is null.
     */
    public static String getRelativePath(File directory, List<File> files) {
        if (files == null) {
            return "";
        }
        else {
            return getRelativePath(directory, files.iterator());
        }
    }

    /**
     * Returns the relative representation of a Iterator of files.
     *
     * @param files A Iterator of files.
     *
     * @return A path separator separated string of paths. An empty string will
     * be returned if there are no files or the files object is null.
     */
    public static String getRelativePath(Iterator<File> files) {
        return getRelativePath(getCWD(), files);
    }

    /**
     * Returns the relative representation of a Iterator of files relative to a
     * given directory.
     *
     * @param directory The parent directory such that the paths returned are
     * relative to this directory.
     * @param files A Iterator of files to iterate over.
     *
     * @return A path separator separated string of paths. An empty string will
     * be returned if there are no files or the files object is null.
     */
    public static String getRelativePath(File directory, Iterator<File> files) {
        // A null or empty iterator gives "" without touching directory.
        if (files == null
                || !files.hasNext()) {
            return "";
        }
        else {
            StringBuffer path = new StringBuffer("");

            boolean first = true;

            while (files.hasNext()) {
                File file = files.next();

                if (first) {
                    first = false;
                }
                else {
                    // Entries are joined with File.pathSeparator, ":" on Unix and ";" on Windows.
                    path.append(File.pathSeparator);
                }

                // getRelativeFileName throws IllegalArgumentException for a file with no relative
                // path, which ends the whole join.
                path.append(getRelativeFileName(directory, file));
            }

            return path.toString();
        } // endif - init path
    }

    /**
     * Figure out the relative path between a base directory and a file that
     * resides in the base directory.
     *
     * @param baseDirectory The base directory.
     * @param file The file in the base directory.
     *
     * @return The relative path of the filesystem object relative to the base
     * directory.
     */
    public static String getRelativePath(File baseDirectory, File file) throws IOException {
        if (!baseDirectory.isDirectory()) {
            throw new IllegalArgumentException("The parameter baseDirectory must be a directory!");
        }

        // Canonical paths resolve links and "..", so a file reached through a link is judged by
        // where it really is.
        String basePath = baseDirectory.getCanonicalPath();
        // The trailing separator keeps "/a/bc" from passing as inside "/a/b". It also makes the
        // base itself fail the check, so a file equal to baseDirectory throws.
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        String filePath = file.getCanonicalPath();

        if (!filePath.startsWith(basePath)) {
            throw new IllegalArgumentException("The file '" + filePath
                    + "' does not begin with the base directory '" + basePath + "'.");
        }

        // Example: base /a/b and file /a/b/c/d give "c/d".
        return filePath.substring(basePath.length());
    }

    /**
     * Get the current working directory of the Java process.
     *
     * @return A file representing the current working directory.
     */
    public static File getCWD() {
        // A relative File, resolved against the user.dir system property whenever it is used, not
        // when it is created.
        return new File(".");
    }

    /**
     * Unpacks an archive file (jar and zip types) into a directory
     * in the local file system.
     *
     * @param archive The zip format archive (jar, zip) to read from.
     * @param deployDir The directory into which the contents of the zip will be
     * deployed.
     *
     * @throws Exception If unpacking fails for any reason.
     */
    public static void expandArchive(File archive, File deployDir)
    throws Exception {
        ZipFile zipFile = null;
        ZipEntry zipEntry = null;

        try {
            zipFile = new ZipFile(archive);
            Enumeration<? extends ZipEntry> en = zipFile.entries();

            while (en.hasMoreElements()) {

                zipEntry = en.nextElement();

                // Each entry name goes through Paths.forceRelativePath and must pass
                // Paths.isPathSafe before any File is built from it. The first rejected entry
                // stops the expansion with UnsafePathException, and entries written before it stay
                // on disk.
                String name = Paths.forceRelativePath(zipEntry.getName());
                if (!Paths.isPathSafe(name)) {
                    throw new UnsafePathException("Unsafe path: " + zipEntry.getName());
                }

                // If a dir... create the directory
                if (zipEntry.isDirectory()) {
                    File zipDir = new File(deployDir, name);

                    if (!zipDir.exists()) {
                        zipDir.mkdirs();
                    }
                }
                // If a file... expand the file
                else {
                    // Parents are created for every file because an archive need not hold separate
                    // directory entries. An existing file at that path is overwritten.
                    File fileOutput = new File(deployDir, name);

                    // Ensure that the directory exists
                    fileOutput.getParentFile().mkdirs();

                    // Otherwise write the file
                    OutputStream os = new FileOutputStream(fileOutput);

                    InputStream is = null;

                    try {
                        is = zipFile.getInputStream(zipEntry);

                        int bytesRead = 0;
                        byte[] bytes = new byte[1024];

                        while ((bytesRead = is.read(bytes)) > 0) {
                            os.write(bytes, 0, bytesRead);
                        }
                    }
                    finally {
                        if (is != null) {
                            is.close();
                        }

                        os.close();
                    }
                }
            }
        }
        catch (Exception e) {
            throw e;
        }
        finally {
            if (zipFile != null) {
                try {
                    // A close failure is only printed to standard error, so it never replaces an
                    // exception already thrown from the try block.
                    zipFile.close();
                }
                catch (IOException e) {
                    // Just report if it doesn't close
                    System.err.println("Expanded archive not closed: " +
                            archive.getName());
                }
            }
        }
    }

    /**
     * Compares two files byte by byte and returns a true or false based upon
     * whether the two files are identical. If both files are directories,
     * then their contents are compared recursively.
     *
     * @param a The first file to compare
     * @param b The second file to compare
     *
     * @return A boolean value that returns true if the files are identical,
     * and false if they are not
     *
     * @throws IOException In the event any file cannot be found
     */
    public static boolean compareFiles(File a, File b) throws IOException {
        boolean result = false;

        // Identity, equal paths and equal canonical paths all count as the same file without
        // reading it. The canonical test also makes a file equal to a link to it, and two missing
        // files with the same path compare equal.
        if (a == b) {
            result = true;
        }
        else if (a.equals(b)) {
            result = true;
        }
        else if (a.getCanonicalPath().equals(b.getCanonicalPath())) {
            result = true;
        }
        else if (a.isFile() && b.isFile()) {
            result = compareFileContents(a, b);
        }
        else if (a.isDirectory() && b.isDirectory()) {
            result = compareDirectoryContents(a, b);
        }

        // Anything else, such as a file against a directory or a missing file, gives false.
        return result;
    }

    /**
     * Compares two files byte by byte and returns a true or false based upon
     * whether the two files are identical. If both files are directories, then
     * their contents are compared recursively.
     *
     * @param a The first file to compare
     * @param b The second file to compare
     *
     * @return A boolean value that returns true if the files are identical, and
     * false if they are not
     *
     * @throws IOException In the event any file cannot be found
     */
    public static boolean compareFiles(String a, String b) throws IOException {
        return compareFiles(new File(a), new File(b));
    }

    /**
     * Compares two files byte by byte and returns a true or false based upon
     * whether the two files are identical.
     *
     * @param a The first file to compare
     * @param b The second file to compare
     *
     * @return A boolean value that returns true if the files are identical, and
     * false if they are not
     *
     * @throws IOException In the event any file cannot be found
     */
    public static boolean compareFileContents(File a, File b)
    throws IOException {
        boolean result = false;

        // Unlike compareFiles, anything that is not a regular file on both sides throws
        // IllegalArgumentException instead of returning false.
        if (a.isFile() && b.isFile()) {

            if (a.length() != b.length()) {
                result = false;
            }

            FileInputStream inputStreamA = null;
            FileInputStream inputStreamB = null;

            try {
                inputStreamA = new FileInputStream(a.getAbsoluteFile());
                inputStreamB = new FileInputStream(b.getAbsoluteFile());

                // Both files are read in 64 KB blocks. The loop ends at the first differing block,
                // or when both reads return -1 together at end of file.
                final int BLOCK_SIZE = 64 * 1024;

                byte[] bufferA = new byte[BLOCK_SIZE];
                byte[] bufferB = new byte[BLOCK_SIZE];

                int bytesReadA;
                do {
                    bytesReadA = inputStreamA.read(bufferA);
                    int bytesReadB = inputStreamB.read(bufferB);

                    result = (bytesReadA == bytesReadB)
                            && Arrays.equals(bufferA, bufferB);
                }
                while (result && bytesReadA > -1);
            }
            finally {
                if (inputStreamA != null) {
                    try {
                        inputStreamA.close();
                    }
                    catch (Exception e) {
                        // no action
                    }
                }

                if (inputStreamB != null) {
                    try {
                        inputStreamB.close();
                    }
                    catch (Exception e) {
                        // no action
                    }
                }
            }
        }
        else {
            throw new IllegalArgumentException("Arguments must be files");
        }

        return result;
    }

    /**
     * Compares two files byte by byte and returns a true or false based upon
     * whether the two files are identical.
     *
     * @param a The first file to compare
     * @param b The second file to compare
     * @param ignoreWhiteSpace true to skip whitespace characters while comparing
     *
     * @return A boolean value that returns true if the files are identical, and
     * false if they are not
     *
     * @throws IOException In the event any file cannot be found
     */
    public static boolean compareFileContents(File a, File b, boolean ignoreWhiteSpace)
    throws IOException {
        boolean result = false;

        if (a.isFile() && b.isFile()) {

            if ((a.length() != b.length()) && !ignoreWhiteSpace) {
                result = false;
            }

            InputStream inputStreamA = null;
            InputStream inputStreamB = null;

            try {
                // Bytes are read one at a time, so buffering keeps this from costing one system
                // call per byte.
                inputStreamA = new BufferedInputStream(new FileInputStream(a.getAbsoluteFile()), 64 * 1024);
                inputStreamB = new BufferedInputStream(new FileInputStream(b.getAbsoluteFile()), 64 * 1024);

                int nextByteA;
                do {
                    nextByteA = inputStreamA.read();
                    int nextByteB = inputStreamB.read();

                    // Whitespace runs are skipped on each side independently, so "a b\n" and "ab"
                    // compare equal. read() yields 0 to 255, so each byte is tested as if it were
                    // a Latin-1 character. The -1 check stops the skipping at end of file.
                    if (ignoreWhiteSpace) {
                        while (Character.isWhitespace((char)nextByteA) && nextByteA != -1) {
                            nextByteA = inputStreamA.read();
                        }

                        while (Character.isWhitespace((char)nextByteB) && nextByteB != -1) {
                            nextByteB = inputStreamB.read();
                        }
                    }

                    // -1 on both sides means both files ended at the same point, which leaves
                    // result true and ends the loop.
                    result = nextByteA == nextByteB;
                }
                while (result && nextByteA > -1);
            }
            finally {
                if (inputStreamA != null) {
                    try {
                        inputStreamA.close();
                    }
                    catch (Exception e) {
                        // no action
                    }
                }

                if (inputStreamB != null) {
                    try {
                        inputStreamB.close();
                    }
                    catch (Exception e) {
                        // no action
                    }
                }
            }
        }
        else {
            throw new IllegalArgumentException("Arguments must be files");
        }

        return result;
    }

    /**
     * Compares two files byte by byte and returns a true or false based upon
     * whether the two files are identical. Both paths must denote files.
     *
     * @param a The first file to compare
     * @param b The second file to compare
     *
     * @return A boolean value that returns true if the files are identical, and
     * false if they are not
     *
     * @throws IOException In the event any file cannot be found
     */
    public static boolean compareFileContents(String a, String b)
    throws IOException {
        return compareFileContents(new File(a), new File(b));
    }

    /**
     * Compares two directories by listing their contents and returning a true
     * or false value based upon whether the two directories are identical.
     *
     * @param a The first directory to compare
     * @param b The second directory to compare
     *
     * @return A boolean value that returns true if the directories are
     * identical, and false if they are not
     *
     * @throws IOException In the event any directory cannot be found
     */
    public static boolean compareDirectoryContents(File a, File b)
    throws IOException {
        boolean result = true;

        if (a.isDirectory() && b.isDirectory()) {
            // listFiles gives an empty array for an unreadable directory, so such a directory
            // compares like an empty one.
            List<File> aElements = Arrays.asList(listFiles(a));
            List<File> bElements = Arrays.asList(listFiles(b));

            // The size check only sets result to false, and the loop below can only set false too,
            // so a size mismatch is final even when every pair matches.
            if (aElements.size() != bElements.size()) {
                result = false;
            }

            // File.compareTo orders by path text, which for children of one directory is name
            // order (case-insensitive on Windows), so entries line up pair by pair.
            Collections.sort(aElements);
            Collections.sort(bElements);

            Iterator<File> i = aElements.iterator();
            Iterator<File> j = bElements.iterator();

            while (i.hasNext() && j.hasNext()) {
                File aElement = i.next();
                File bElement = j.next();

                if (!aElement.getName().equals(bElement.getName())) {
                    result = false;
                    break;
                }

                // Subdirectories recurse through compareFiles into compareDirectoryContents.
                if (!compareFiles(aElement, bElement)) {
                    result = false;
                    break;
                }
            }
        }
        else {
            throw new IllegalArgumentException("Arguments must be directories");
        }

        return result;
    }

    /**
     * Compares two directories by listing their contents and returning a true
     * or false value based upon whether the two directories are identical.
     *
     * @param a The first directory to compare
     * @param b The second directory to compare
     *
     * @return A boolean value that returns true if the directories are
     * identical, and false if they are not
     *
     * @throws IOException In the event any directory cannot be found
     */
    public static boolean compareDirectoryContents(String a, String b)
    throws IOException {
        return compareDirectoryContents(new File(a), new File(b));
    }

    /**
     * Obtains a list of all the files available in the given base directory
     * and all sub directories. There are no guarantees that the list returned
     * is sorted.
     *
     * If the given base is a file, the result will be empty.
     *
     * @param base The directory to start the recursive search.
     * @param filter Optional filter for files. Can be null. Files rejected by
     * the filter are not added to the result array, but rejected directories
     * are still searched.
     *
     * @return The array of all the files in the base directory
     */
    public static File[] getFilesRecursively(File base, FileFilter filter) {
        if (base == null) {
            throw new NullPointerException("base is null");
        }

        boolean traceEnabled = LogUtil.isTraceEnabled(log);

        if (traceEnabled) {
            LogUtil.logTrace(log, "getFilesRecursively - base directory: " + base);
        }

        List<File> fileList = new ArrayList<File>();
        List<File> directoryList = new LinkedList<File>();
        directoryList.add(base);

        // The inner loop normally drains the whole list; this outer loop only checks again that
        // nothing is left.
        while (directoryList.size() > 0) {

            // The cursor starts at the end of the list and moves backwards. ListIterator.add puts
            // a new element where the next previous() call returns it, so the subdirectories added
            // below are visited right after their parent. This gives a depth-first walk without
            // recursion, so a deep tree never deepens the call stack.
            ListIterator<File> directoryIter =
                    directoryList.listIterator(directoryList.size());

            while (directoryIter.hasPrevious()) {
                File directory = directoryIter.previous();

                if (traceEnabled) {
                    LogUtil.logTrace(log, "getFilesRecursively - directory: " + directory);
                }
                // The directory must be removed here, before any add(). ListIterator.remove is
                // only allowed straight after next() or previous(), and an add() in between would
                // make it throw IllegalStateException.
                directoryIter.remove();

                File[] fileArray = listFiles(directory);

                if (fileArray != null) {
                    if (traceEnabled) {
                        LogUtil.logTrace(log, "getFilesRecursively - directory files: " + fileArray.length);
                    }

                    for (File file : fileArray) {
                        if (traceEnabled) {
                            LogUtil.logTrace(log, "getFilesRecursively - comparing file: " + file);
                        }

                        if (filter == null
                                || filter.accept(file)) {
                            fileList.add(file);
                        }

                        // A directory is queued even when the filter rejected it, so the filter
                        // narrows the result but never the search.
                        if (file.isDirectory()) {
                            directoryIter.add(file);
                        }
                    }

                } // endif - null files
            } // endwhile - file iterator
        } // endwhile - directory iterator

        return fileList.toArray(new File[fileList.size()]);
    }

    /**
     * Obtains a list of all the files available in the given base directory
     * and all sub directories. There are no guarantees that the list returned
     * is sorted.
     *
     * @param base The directory to start the recursive search
     *
     * @return The array of all the files in the base directory
     */
    public static File[] getFilesRecursively(File base) {
        return getFilesRecursively(base, null);
    }

    /**
     * Writes the byte content of a file to the given output stream.
     *
     * @param file The non-null, readable file to read byte contents from
     * @param output The non-null output stream to dispatch contents to
     *
     * @throws IOException Thrown by the file access
     * @throws NullPointerException Thrown if the file or output is null
     */
    public static void writeFileToOutput(File file, OutputStream output)
    throws IOException {
        if (file == null) {
            throw new NullPointerException("File was null");
        }

        if (output == null) {
            throw new NullPointerException("Output Stream was null");
        }

        // The output stream is written to but never closed; the caller keeps ownership of it. Only
        // the file stream is closed here.
        byte[] buffer = new byte[4096];
        int len = 0;
        InputStream input = new FileInputStream(file.getAbsolutePath());

        try {
            while ((len = input.read(buffer, 0, buffer.length)) != -1) {
                output.write(buffer, 0, len);
            }
        }
        finally {
            input.close();
        }
    }

    /**
     * Constructs a new file based on the input contents. The input is closed
     * afterwards.
     *
     * @param input The non-null input to write bytes to the file
     * @param file The non-null file to write byte contents to
     *
     * @throws IOException Thrown by the file access
     * @throws NullPointerException Thrown if the input or file is null
     */
    public static void writeInputToFile(InputStream input, File file)
    throws IOException {
        if (file == null) {
            throw new NullPointerException("File was null");
        }

        if (input == null) {
            throw new NullPointerException("Input Stream was null");
        }

        // file must have a parent component, since getParentFile gives null for a bare name.
        // createNewFile does nothing when the file exists, and FileOutputStream then truncates it.
        file.getParentFile().mkdirs();
        file.createNewFile();

        byte[] buffer = new byte[4096];
        int len = 0;
        OutputStream output = new FileOutputStream(file);

        try {
            while ((len = input.read(buffer, 0, buffer.length)) != -1) {
                output.write(buffer, 0, len);
            }
        }
        finally {
            // The input stream is closed as well, although the caller opened it; it must not be
            // used after this call.
            output.close();
            input.close();
        }
    }

    /**
     * Recursively determines the size in bytes of a given file
     *
     * @param file The non-null, possibly-existing file stat'd
     *
     * @return The size of the file in bytes. Will be 0L if the file does not exist
     */
    public static long getSize(File file) {
        if (file == null) {
            throw new NullPointerException("File was null");
        }

        if (!file.exists()) {
            return 0L;
        }

        if (file.isFile()) {
            return file.length();
        }
        // Only files count, because getDirectoryFiles leaves directories out. isDirectory follows
        // links, so content under a linked directory is counted too.
        if (file.isDirectory()) {
            long total = 0L;
            Iterator<File> itr = FileUtils.getDirectoryFiles(file);

            while (itr.hasNext()) {
                File tempFile = itr.next();
                total += tempFile.length();
            }

            return total;
        }

        // Reached when the path exists but is neither a regular file nor a directory.
        throw new IllegalStateException("Problem encountered while determing file size for " + file.getPath());
    }


    /**
     * Get all files in a directory.
     * @param directory The directory to retrieve all files from.
     * @return an array containing all files in a directory.
     * If the directory does not contain files,
     * if it is not a directory, or if an I/O error occurs, then an
     * empty array is returned.
     */
    private static File[] listFiles(File directory) {
        // File.listFiles returns null for a non-directory or on an I/O error; an empty array lets
        // every caller loop without a null check.
        File[] files = directory == null ? null
                                         : directory.listFiles();
        if (files == null) {
            files = new File[0];
        }
        return files;
    }


    /**
     * Returns the "link value" of the relative or full path of the file.
     * If the file is not a symbolic link, then this method returns null.
     *
     * @throws IOException if a system i/o error occurs
     */
    public static String readlink(File path) throws IOException {
        // Reflection stands in for java.nio.file so this class still loads and runs where that
        // package is absent. toPath is always set when readSymbolicLink is, because the
        // initializer sets all four fields or none.
        if (Java7Initializer.readSymbolicLink != null) {
            LogUtil.logTrace(log, "Using java7+ implementation of readlink");
            try {
                Object pathObj = Java7Initializer.toPath.invoke(path);
                pathObj = Java7Initializer.readSymbolicLink.invoke(null, pathObj);
                // The value returned is the link's stored target text, which may be relative to
                // the link's directory; it is not resolved any further.
                return pathObj.toString();
            }
            catch (IllegalArgumentException e) {
                // Method.invoke throws IllegalArgumentException on an argument mismatch; it is
                // reported as an IOException so callers deal with one checked type.
                throw (IOException) new IOException().initCause(e);
            }
            catch (IllegalAccessException e) {
                throw (IOException) new IOException().initCause(e);
            }
            catch (InvocationTargetException e) {
                Throwable cause = e.getCause();

                // NotLinkException means the path exists but is not a link, which this method
                // reports as null.
                if (Java7Initializer.NotLinkException.isInstance(cause)) {
                    return null;
                }

                // A file system without link support is treated as holding no links.
                if (cause instanceof UnsupportedOperationException) {
                    return null;
                }

                // Off Unix an I/O failure while reading a link is also reported as "not a link".
                // On Unix it falls through and is thrown wrapped.
                if (cause instanceof IOException && !UnixInitializer.unix.isUnix()) {
                    return null;
                }

                // Runtime failures, such as an invalid path rejected by toPath, are rethrown
                // unwrapped.
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }

                throw (IOException)
                    new IOException("Could not read link value of " + path).initCause(cause);
            }
        }

        LogUtil.logTrace(log, "Using pre-java7 implementation of readlink");
        String linkPath = null;

        // The fallback only resolves links on Unix; everywhere else null is always returned.
        if (UnixInitializer.unix.isUnix()) {
            if (isSymlink(path)) {
                try {
                    linkPath = UnixInitializer.unix.readlink(path);
                }
                catch (IOException e) {
                    throw (IOException)
                        new IOException("Unable to resolve link for " + path).initCause(e);
                }

                // isSymlink has already said the path is a link, so a null from readlink counts as
                // a failure rather than as "not a link".
                if (linkPath == null) {
                    throw new IOException("Unknown file type for " + path);
                }

                if (log.isDebugEnabled()) {
                    log.debug("Path " + path + " is a symlink to " + linkPath);
                }
            }
        }
        else {
            LogUtil.logTrace(log, "Skipping link resolution for path " + path + ": not on unix");
        }

        return linkPath;
    }


    /**
     * Checks to see if a file is a Unix symbolic link.
     *
     * @throws IOException if a system i/o error occurs
     */
    public static boolean isSymlink(File path) throws IOException {
        // Same reflective route as readlink. Files.isSymbolicLink does not follow the link, so a
        // dangling link still reports true.
        if (Java7Initializer.isSymbolicLink != null) {
            LogUtil.logTrace(log, "Using java7+ implementation of isSymlink");
            try {
                Object pathObj = Java7Initializer.toPath.invoke(path);
                Boolean result = (Boolean) Java7Initializer.isSymbolicLink.invoke(null, pathObj);
                return result;
            }
            catch (IllegalArgumentException e) {
                throw (IOException) new IOException().initCause(e);
            }
            catch (IllegalAccessException e) {
                throw (IOException) new IOException().initCause(e);
            }
            catch (InvocationTargetException e) {
                Throwable cause = e.getCause();

                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }

                throw (IOException)
                    new IOException("Could not read link value of " + path).initCause(cause);
            }
        }

        // Without java.nio.file the link test is a heuristic. A path counts as a link when it does
        // not exist, or when its full canonical form differs from its parent's canonical form plus
        // its own name. A missing plain path also reports true, since a dangling link and a
        // missing file look the same through File.exists().
        LogUtil.logTrace(log, "Using pre-java7 implementation of isSymlink");
        boolean pathDoesNotExist = !path.exists();
        boolean pathIsNotCanonical = !isNameCanonical(path);

        if (LogUtil.isTraceEnabled(log)) {
            if (pathDoesNotExist || pathIsNotCanonical) {
                if (pathDoesNotExist) {
                    LogUtil.logTrace(log, path + " doesn't exist - assuming symlink to non-existent file");
                }

                if (pathIsNotCanonical) {
                    File canonical = path.getCanonicalFile();
                    LogUtil.logTrace(log, path + " is not canonical in the name (" + canonical + ") - assuming symlink");
                }
            }
            else {
                LogUtil.logTrace(log, "Path " + path + " is not a symlink");
            }
        }

        return pathDoesNotExist || pathIsNotCanonical;
    }

    /**
     * Canonicalizes only the parent, then the whole path, and compares the two. Links in the
     * parent chain are resolved on both sides and cancel out, so a difference can only come from
     * the last name component. Example: with /tmp/x linking to /data/y, the partial form is /tmp/x
     * and the full form /data/y, so false is returned.
     */
    private static boolean isNameCanonical(File path) throws IOException {
        File partialCanonical = canonicalizeParent(path);
        File canonical = path.getCanonicalFile();

        if (LogUtil.isTraceEnabled(log)) {
            LogUtil.logTrace(log, "             Path: " + path);
            LogUtil.logTrace(log, "Partial canonical: " + partialCanonical);
            LogUtil.logTrace(log, "        Canonical: " + canonical);
        }

        return partialCanonical.equals(canonical);
    }

    /**
     * Resolves links, "." and ".." in every component but the last, which is reattached by name
     * unchanged.
     */
    private static File canonicalizeParent(File path) throws IOException {
        File parent = path.getAbsoluteFile().getParentFile();

        if (parent == null) {
            // is root dir or is just a linkname
            return path;
        }

        File canonicalParent = parent.getCanonicalFile();
        return new File(canonicalParent, path.getName());
    }

    /**
     * Only static members; the class is never instantiated.
     */
    private FileUtils() {
        // disabled
    }
}
