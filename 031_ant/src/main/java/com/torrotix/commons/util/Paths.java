package com.torrotix.commons.util;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Static helpers for path separators and for checking relative paths before they are used. It
 * cannot be instantiated.
 */
public final class Paths {
    /**
     * Operating system default path separator.
     * Can be overridden by setting this system property:
     *   com.torrotix.commons.util.Paths.platformSeparator
     */
    private static final String PLATFORM_SEPARATOR =
        System.getProperty(
            "com.torrotix.commons.util.Paths.platformSeparator", 
            File.separator);
    
    /**
     * Operating system default path separator as an char.
     * Can be overridden by setting this system property:
     *   com.torrotix.commons.util.Paths.platformSeparatorChar
     */
    private static final String PLATFORM_SEPARATOR_CHAR =
        System.getProperty(
            "com.torrotix.commons.util.Paths.platformSeparatorChar", 
            String.valueOf(File.separatorChar));
    
    /**
     * Windows device files to avoid.
     */
    static final Set<String> WINDOWS_DEVICE_FILES = new HashSet<String>(
        Arrays.asList(new String[]{
            "CON", "PRN", "AUX", "NUL",
            "COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9",
            "LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9"}));
    
    /**
     * Path separator used by the platform.
     * Which is typically '/' on Unix and '\' on Windows.
     */
    private static String platformSeparator = PLATFORM_SEPARATOR;
    
    /**
     * Path separator used by the platform.
     * Which is typically '/' on Unix and '\' on Windows.
     */
    private static char platformSeparatorChar = PLATFORM_SEPARATOR_CHAR.charAt(0);
    
    /**
     * @return The platform separator used by paths.
     * Which is typically "/" on Unix and "\\" on Windows.
     */
    static String getPlatformSeparator() {
        return platformSeparator;
    }
    
    /**
     * @return The platform separator char used by paths.
     * Which is typically '/' on Unix and '\\' on Windows.
     */
    static char getPlatformSeparatorChar() {
        return platformSeparatorChar;
    }
    
    /**
     * @param value The value to override the default platform separator.
     */
    static void setPlatformSeparator(String value) {
        // Only the string separator changes here. The char separator, which isWindows and
        // fixPlatformSeparator use, keeps its own value.
        platformSeparator = value;
    }
    
    /**
     * @param value The value to override the default platform separator.
     */
    static void setPlatformSeparatorChar(char value) {
        // This also switches the Windows-only checks in isPathSafe on or off, because isWindows
        // looks at this char.
        platformSeparatorChar = value;
    }
    
    /**
     * @return True if the platform separator is a backslash, as on Windows.
     */
    private static boolean isWindows() {
        // Windows is judged by the separator char, not by the OS name.
        return (platformSeparatorChar == '\\');
    }
    
    /**
     * @param path The path to clean up.
     * 
     * @return The given path, with backslashes replaced with forward slashes, and multiple slashes ('//') 
     * replaced by a single slash ('/').
     */
    public static String cleanSeparators(String path) {
        // Backslashes are replaced before runs are collapsed, so mixed runs shrink too: "a\\/b"
        // becomes "a//b", then "a/b". A null path throws NullPointerException.
        return path.replace('\\', '/').replaceAll("/+", "/");
    }
    
    /** 
     * Checks that the path given by 
     * {@code path} is safe.  Path is considered unsafe if it has any of the
     * following:
     * <ul>
     * <li> A subdirectory followed by two dots, e.g. {@code "../"},
     * <li> A subdirectory having two dots following, e.g. {@code  "/.."}, or
     * <li> A subdirectory having two dots in the middle, e.g. {@code  "/../"}.
     * <li> An absolute path, e.g. {@code "/tmp"} on unix or {@code "c:/temp"} on windows.
     * </ul>
     * 
     * @param pathString
     * The path to check.
     *
     * @return
     * {@code true} if the path is safe, {@code false} otherwise.
     *
     * @deprecated Use <code>isPathSafe(String)</code> instead.
     */
    @Deprecated
    public static boolean isSafe(String pathString) {
        boolean isSafe = true;
        
        // The ".." tests here match forward slashes only and the path is not trimmed. isRelative
        // still rejects drive and double-slash prefixes written with either slash.
        isSafe = isRelative(pathString)
            && !pathString.startsWith("../") 
            && !pathString.endsWith("/..") 
            && !pathString.contains("/../")
            && !pathString.equals("..");
        
        return isSafe;
    }
    
    /**
     * @param pathString The path to check.
     * 
     * @return True if the path is relative, false if absolute.
     */
    public static boolean isRelative(String pathString) {
        return !isAbsoluteUnix(pathString)
            && !isAbsoluteWindows(pathString);
    }
    
    /**
     * @param pathString The path to check.
     * 
     * @return True if the path is absolute as a Unix path.
     */
    public static boolean isAbsoluteUnix(String pathString) {
        // An empty string is not absolute.
        return pathString.length() > 0
            && pathString.charAt(0) == '/';
    }
    
    /**
     * @param pathString The path to check.
     * 
     * @return True if the path is absolute as a Windows path.
     */
    public static boolean isAbsoluteWindows(String pathString) {
        boolean result = false;
        
        // At least three characters are needed. "c:/" and "c:\\x" are absolute, but "c:" and "c:x"
        // are not. A leading pair of slashes of either kind, as in "\\\\host\\share", is absolute.
        if (pathString.length() > 2) {
            char c0 = pathString.charAt(0);
            char c1 = pathString.charAt(1);
            char c2 = pathString.charAt(2);
            
            result =
                (
                    (
                        (c0 >= 'a' && c0 <= 'z')
                        || (c0 >= 'A' && c0 <= 'Z')
                    )
                    && c1 == ':' 
                    && isSlash(c2)
                ) || (
                    isSlash(c0)
                    && isSlash(c1)
                );
        }
        
        return result;
    }
    
    /**
     * Checks that the path given by 
     * <code>path</code> is safe.  Path is considered unsafe if it has any of the
     * following:
     * <ul>
     * <li> A subdirectory followed by two dots, e.g. {@code "../"},
     * <li> A subdirectory having two dots following, e.g. {@code  "/.."}, or
     * <li> A subdirectory having two dots in the middle, e.g. {@code  "/../"}.
     * <li> An absolute path, e.g. {@code "/tmp"} on unix or {@code "c:/temp"} on windows.
     * <li> On windows, a device file name like "con", a colon,
     *   or a folder (or file) with a period at the end.
     * </ul>
     * 
     * @param path
     * The path to check.
     *
     * @return
     * {@code true} if the path is safe, {@code false} otherwise.
     */
    public static boolean isPathSafe(String path) {
        boolean isSafe = true;
        
        // Normalize backslashes to forward slashes.
        path = path.replace('\\', '/').trim();
        
        // Check for relative path escaping.
        isSafe =
            !path.equals("..")
            && !path.startsWith("../")
            && !path.contains("/../")
            && !path.endsWith("/..");
        
        // Check for absolute paths on Unix. 
        if (isSafe && path.startsWith("/")) {
            isSafe = false;
        }
        
        // On Windows, filter out absolute paths and device files.
        if (isSafe && isWindows()) {
            // Check for device files.
            if (isWindowsDeviceFile(path)) {
                isSafe = false;
            }
            
            // Absolute paths have a colon, e.g. "c:/".
            if (isSafe && path.contains(":")) {
                isSafe = false;
            }
            
            // Check for paths with components ending with periods.
            for (int start = 0; isSafe && start < path.length(); ) {
                int end = path.indexOf('/', start);
                if (end == -1) {
                    end = path.length();
                }
                
                String name = path.substring(start, end);
                
                if (name.endsWith(".") && !name.equals(".")) {
                    isSafe = false;
                }
                
                start = end + 1;
            }
        }
        
        // Return conclusion.
        return isSafe;
    }
    
    /**
     * @return The given path with leading "./" and all components separated by 
     * the platform separator.
     * 
     * @see #cleanSeparators(String)
     * @see #getPlatformSeparator()
     */
    public static String forceRelativePath(String path) {
        // Example: "/tmp\\x" becomes ".//tmp\\x", then "./tmp/x", then ".\\tmp\\x" on Windows. An
        // absolute input comes out relative. An input already starting with "./" gives "././...".
        return fixPlatformSeparator(
            cleanSeparators("./" + path));
    }
    
    /**
     * @param path The candidate path.
     * @return True if the path is a Windows device file. 
     */
    public static boolean isWindowsDeviceFile(String path) {
        // Fix the name.
        path = fixPlatformSeparator(path).toUpperCase(Locale.US).trim();
        
        // Check for \\.\ prefix.
        if (path.startsWith(platformSeparator + platformSeparator + "." + platformSeparator)) {
            return true;
        }
        
        // Check for device file.
        for (int start = 0; start < path.length(); ) {
            // Segments are split on the separator string, after fixPlatformSeparator has converted
            // the other slash kind.
            int end = path.indexOf(platformSeparator, start);
            if (end == -1) {
                end = path.length();
            }
            
            String name = path.substring(start, end);
            
            // Extract extension.
            int dot = name.indexOf('.');
            if (dot != -1) {
                name = name.substring(0, dot);
            }
            
            // Check for a device file name.
            if (WINDOWS_DEVICE_FILES.contains(name)) {
                return true;
            }
            
            // Loop.
            start = end + 1;
        }
        
        return false;
    }
    
    /**
     * @param path
     * path with the wrong path separators for the current platform
     * @return path with correct path separators for the current platform
     */
    static String fixPlatformSeparator(String path) {
        // Only the other slash kind is rewritten. Example: on '/' "a\\b" becomes "a/b"; on '\\'
        // "a/b" becomes "a\\b".
        if (platformSeparatorChar == '/') {
            path = path.replace('\\', platformSeparatorChar);
        }
        else {
            path = path.replace('/', platformSeparatorChar);
        }
        return path;
    }
    
    /**
     * @param c The character to check.
     * 
     * @return True if the character is a slash for any platform.
     */
    private static boolean isSlash(char c) {
        return (c == '\\' || c == '/');
    }
    
    /**
     * Private constructor. All methods are static.
     */
    private Paths() {
        // Throwing here keeps even reflective callers from creating an instance.
        throw new IllegalArgumentException();
    }
}
