package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * <p>FileLister lists files.
 * Listing a FileLister returns a new List (not a view).
 * Modifying does not update the FileLister and no changes to the FileLister will be seen by the List.</p>
 * <p>FileLister can be used like an immutable collection.</p>
 */
public abstract class FileLister implements Iterable<TypedFile> {
    /**
     * Constructor.
     */
    FileLister() {
    }

    /**
     * Returns the canonical base file containing all of the files listed by this file lister.
     * @return never null.
     */
    public abstract File base();

    /**
     * Creates a list of all files in this FileLister.
     * @return a new list (not a view). Must not be null.
     * @exception IOException if there are errors.
     */
    public abstract List<TypedFile> list() throws IOException;

    /**
     * Returns an iterator that iterates over each file in this FileLister.
     * @return an iterator. Must not be null.
     */
    public abstract Iterator<TypedFile> iterator();
}
