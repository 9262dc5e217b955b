package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * <p>EachFileFilterIterator provides a canonical iterator over all files
 * accepted by an acceptor file object filter.
 * This iterator does a depth first traversal over the hierarchy
 * of files rooted at the base directory.
 * It traverses on any file accepted by the traverser filter.
 * It collects any file accepted by the acceptor filter
 * and makes it available through its iterator protocol.</p>
 */
final class EachFileFilterIterator extends SentinelIterator<File> {
    /**
     * Orders files by name.
     */
    private static Comparator<File> FILE_NAME_COMPARATOR = new Comparator<File>() {
        // Compares simple names only, with case-sensitive String order. Each directory listing is
        // sorted on its own, so names from different directories are never compared.
        public int compare(File file1, File file2) {
            return file1.getName().compareTo(file2.getName());
        }
    };

    /**
     * This filter selects files to traverse. It is applied to all files over all directory levels.
     */
    private final FileFilter traverser;

    /**
     * This filter selects files to return. It is applied to all files over all directory levels.
     */
    private final FileFilter acceptor;

    /**
     * The directories being traversed to support depth-first traversal.
     * Files are collected by enumerated items after results are pulled from this stack.
     */
    private final List<File> traversalStack;

    /**
     * This iterator contains the accepted item collected during tree traversal.
     */
    private Iterator<File> enumeratedItems;

    /**
     * Sets up a new FileFilterIterator state to enable file traversal.
     *
     * @param directory A directory to traverse. It must be a valid directory.
     *
     * @param traverser A location filter that determines if a name is a valid directory to traverse or not.
     *
     * @param acceptor A name filter that filters out file names to return.
     */
    EachFileFilterIterator(final File directory,
                           final FileFilter traverser,
                           final FileFilter acceptor) {
        this.traverser = traverser;
        this.acceptor = acceptor;
        this.traversalStack = new ArrayList<File>();
        // Seeded with the base itself. The base is only listed and never offered to the acceptor,
        // so it is never returned.
        this.traversalStack.add(directory);
        // Starts empty so the first nextItem() call pops the base directory.
        enumeratedItems = Collections.<File>emptyList().iterator();
    }

    /**
     * Moves to the next accepted file.
     * Keeps a stack of non-traversed directories to support lazy, depth-first recursion.
     *
     * <p>If an item is available, then it should be returned.
     * If at end, then a sentinel must be return to signal the end of the iteration.</p>
     */
    protected File nextItem() {
        File result = null;
        boolean doneTraversing = false;
        while (!doneTraversing) {
            // Traverse to the next directory when out of files from this one.
            if (!enumeratedItems.hasNext()) {
                if (!traversalStack.isEmpty()) {
                    // Popped before its children are pushed, so the stack only holds directories
                    // not yet opened.
                    final File nextDirectory = popTraversalStack();

                    //
                    // Add new traversals to stack as directories to recurse.
                    //
                    traversalStack.addAll(toList(nextDirectory.listFiles(traverser)));

                    //
                    // Collect files that satisfy the acceptor contract.
                    //
                    enumeratedItems = toList(nextDirectory.listFiles(acceptor)).iterator();
                } else {
                    // no more directories to process, traversal is complete, we can reset enumeratedItems to
                    // nothing and stop looking.
                    enumeratedItems = Collections.<File>emptyList().iterator();
                    // A null result is the sentinel that ends iteration.
                    doneTraversing = true;
                }
            }

            // Runs at most once, because taking an item sets doneTraversing.
            while (!doneTraversing && enumeratedItems.hasNext()) {
                result = enumeratedItems.next();
                doneTraversing = true;
            }
        }
        return result;
    }

    /**
     * Sorts the array and wraps it in List.
     *
     * @param files the directory contents
     * @return an empty list if files is null, a sorted File list otherwise
     */
    private List<File> toList(File[] files) {
        // listFiles returns null when the path is not a readable directory. Such a directory
        // contributes nothing rather than failing.
        if (files == null) {
            return Collections.emptyList();
        }
        Arrays.sort(files, FILE_NAME_COMPARATOR);
        return Arrays.asList(files);
    }

    /**
     * Pops the next file from the top of the traversal stack.
     * @return nextFile to process.
     */
    private File popTraversalStack() {
        // Removing from the end of the ArrayList keeps pops cheap and gives the depth-first order.
        final File nextFile = traversalStack.remove(traversalStack.size() - 1);
        return nextFile;
    }
}
