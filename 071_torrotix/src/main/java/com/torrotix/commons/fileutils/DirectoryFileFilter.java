package com.torrotix.commons.fileutils;

import java.io.File;
import java.io.FileFilter;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.List;

/**
 * Accepts the directories below a base directory whose path relative to the base matches one
 * of the include globs ('*' stays within one name, '**' crosses directories).
 */
public class DirectoryFileFilter implements FileFilter {

    private final Path base;
    private final List<PathMatcher> includes = new ArrayList<PathMatcher>();

    public static DirectoryFileFilter getFilter(File baseDirectory) {
        return new DirectoryFileFilter(baseDirectory);
    }

    protected DirectoryFileFilter(File baseDirectory) {
        this.base = baseDirectory.toPath();
    }

    public void addInclude(String glob) {
        includes.add(FileSystems.getDefault().getPathMatcher("glob:" + glob));
    }

    @Override
    public boolean accept(File file) {
        if (file.isDirectory()) {
            Path relative = base.relativize(file.toPath());
            for (PathMatcher include : includes) {
                if (include.matches(relative)) {
                    return true;
                }
            }
        }
        return false;
    }
}
