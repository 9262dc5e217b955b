package com.torrotix.air.plugin.ant.external.com.torrotix.air.plugin_command;

import com.torrotix.air.plugin.ant.external.com.torrotix.commons.fileutils.DirectoryFileFilter;
import com.torrotix.air.plugin.ant.external.com.torrotix.commons.fileutils.FileUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Handy utility methods that don't really have a place to live.
 */
public class Utils {

    /**
     * Maps the os.arch system property to a short architecture name.
     * @return the architecture the server is installed on
     */
    public static String getArch(){
        String result = "";
        // Locale.US keeps the lowercasing independent of the default locale, so values containing
        // "I" still match the lowercase substrings below.
        String arch = System.getProperty("os.arch").toLowerCase(Locale.US);
            // Branches match substrings and the first match wins. The 64-bit checks come first
            // because "x86_64" also contains "x86"; checked later, such systems would be reported
            // as x86.
            if(arch.indexOf("amd64") > -1 || arch.indexOf("x64") > -1 || arch.indexOf("x86_64") > -1) {
                result = "x64";
            }
            else if(arch.indexOf("x86") > -1 || arch.indexOf("386") > -1 || arch.indexOf("486") > -1
                    || arch.indexOf("586") > -1 || arch.indexOf("686") > -1 || arch.indexOf("pentium") > -1) {
                result = "x86";
            }
            else if(arch.indexOf("ia64") > -1 || arch.indexOf("itanium") > -1 || arch.indexOf("ia-64") > -1) {
                result = "ia64";
            }
            else if(arch.indexOf("ppc") > -1 || arch.indexOf("powerpc") > -1) {
                result = "ppc";
            }
            else if(arch.indexOf("sparc") > -1) {
                result = "sparc";
            }
            else if(arch.indexOf("parisc") > -1 || arch.indexOf("pa_risc") > -1 || arch.indexOf("pa-risc") > -1) {
                result = "parisc";
            }
            else if(arch.indexOf("alpha") > -1) {
                result = "alpha";
            }
            else if(arch.indexOf("mips") > -1) {
                result = "mips";
            }
            else if(arch.indexOf("arm") > -1) {
                result = "arm";
            }
            else {
                // An os.arch value matching none of the substrings above yields "unknown".
                result = "unknown";
            }

        return result;
    }

    /**
     * Replace each run of whitespace in a String with a single space.
     * @param inputStr of newlines for trimming duplicates.
     * @return inputStr without duplicate whitespace.
     */
    public static String removeDuplicateWhitespace(String inputStr) {
        // Any run of whitespace, including tabs and newlines, becomes a single space, so "a", a
        // tab and a newline, then "b" gives "a b". The ends are not trimmed here.
        return inputStr.replaceAll("\\s+", " ");
    }

    /**
     * Sort the contents of a File array by the files last modified date in a descending direction.
     *
     * @param files Files to be sorted.
     * @return List<File> The contents of the File[] files sorted by last modified date.
     */
    public static List<File> sortFilesByLastModifiedDescending(File[] files) {

        // compares files based on lastModified()
        Comparator<File> comparator = new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {

                Long long1 = o1.lastModified();

                Long long2 = o2.lastModified();

                // The arguments are reversed so newer files come first. A file that does not exist
                // reports 0 and sorts last.
                return long2.compareTo(long1);
            }
        };

        // create list and sort using comparator
        List<File> sortedFileList = Arrays.asList(files);
        // The list is backed by the given array, so sorting also reorders the caller's array. The
        // returned list cannot grow or shrink.
        Collections.sort(sortedFileList, comparator);
        return sortedFileList;
    }

    /**
     * Get the files under a directory, walked recursively, that match the given include pattern.
     *
     * @param dir Dir to walk recursively
     * @param match include pattern to apply as file filter
     *
     * @return Matching Files
     */
    public static File[] directoryNameFilter(File dir, String match){
        DirectoryFileFilter filter = DirectoryFileFilter.getFilter(dir);
        filter.addInclude(match);
        return FileUtils.getFilesRecursively(dir, filter);
    }
}
