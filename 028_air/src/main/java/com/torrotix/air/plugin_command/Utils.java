package com.torrotix.air.plugin_command;

import com.torrotix.commons.fileutils.DirectoryFileFilter;
import com.torrotix.commons.fileutils.FileUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * This class contains miscellaneous utilities.
 */
public class Utils {

    /**
     * Returns a string that identifies the operating system architecture (not processor type)
     *
     * @return x86, x64, ia64, ppc (32-bit or 64-bit apple power pc powered machines), sparc, parisc, alpha, mips, arm, unknown
     */
    public static String getArch() {
        String result = "";

        // Lowercasing with Locale.US keeps the mapping independent of the default locale.
        String arch = System.getProperty("os.arch").toLowerCase(Locale.US);

        // The 64-bit names must be checked before "x86", because "x86_64" also contains "x86".
        if ((arch.indexOf("amd64") > -1) ||
            (arch.indexOf("x64") > -1) ||
            (arch.indexOf("x86_64") > -1)) {
            result = "x64";
        }
        else if ((arch.indexOf("x86") > -1) ||
                 (arch.indexOf("386") > -1) ||
                 (arch.indexOf("486") > -1) ||
                 (arch.indexOf("586") > -1) ||
                 (arch.indexOf("686") > -1) ||
                 (arch.indexOf("pentium") > -1)) {
            result = "x86";
        }
        else if ((arch.indexOf("ia64") > -1) ||
                 (arch.indexOf("itanium") > -1) ||
                 (arch.indexOf("ia-64") > -1)) {
            result = "ia64";
        }
        else if ((arch.indexOf("ppc") > -1) ||
                 (arch.indexOf("powerpc") > -1)) {
            result = "ppc";
        }
        else if ((arch.indexOf("sparc") > -1)) {
            result = "sparc";
        }
        else if ((arch.indexOf("parisc") > -1) ||
                 (arch.indexOf("pa_risc") > -1) ||
                 (arch.indexOf("pa-risc") > -1)) {
            result = "parisc";
        }
        else if ((arch.indexOf("alpha") > -1)) {
            result = "alpha";
        }
        else if ((arch.indexOf("mips") > -1)) {
            result = "mips";
        }
        else if ((arch.indexOf("arm") > -1)) {
            result = "arm";

        } else {
            result = "unknown";
        }

        return result;
    }

    /**
     * Removes extraneous whitespace from strings.
     * @param inputStr
     * @return the string without extraneous whitespace.
     */
    public static String removeDuplicateWhitespace(String inputStr) {
        // The input must not be null. Each whitespace run becomes one space, but the ends are not
        // trimmed: "a \t\n b " becomes "a b ".
        return inputStr.replaceAll("\\s+", " ");
    }

    /**
     * Sorts an array of File objects in descending order based on the most recently
     * modified File.
     * @param files
     * @return a list containing sorted File objects in descending order by most
     * recently modified File.
     */
    // sort an array of Files in descending order based on the most recently modified file
    public static List<File> sortFilesByLastModifiedDescending (File[] files) {
        Comparator<File> comparator = new Comparator<File>() {
            public int compare(File o1, File o2) {
                // File.lastModified returns 0 for files that do not exist, so such files sort
                // last.
                Long lastModified1 = o1.lastModified();
                Long lastModified2 = o2.lastModified();
                // The arguments are reversed to give newest-first order.
                return lastModified2.compareTo(lastModified1);
            }
        };

        // Arrays.asList is backed by the array, so sorting also reorders the caller's array. The
        // returned list is fixed-size.
        List<File> sortedFileList = Arrays.asList(files);
        Collections.sort(sortedFileList, comparator);

        return sortedFileList;
    }

    /**
     * Returns an array of Files from the given directory that match the given pattern.
     * @param dir
     * @param match
     * @return an array of Files from the given directory that match the given pattern.
     */
    // Filter directories based on expected directory name.
    public static File[] directoryNameFilter(File dir, String match) {
        // The search is recursive from dir, keeping entries that pass the filter with match as its
        // include pattern.
        DirectoryFileFilter filter = DirectoryFileFilter.getFilter(dir);
        filter.addInclude(match);
        return FileUtils.getFilesRecursively(dir, filter);
    }

}
