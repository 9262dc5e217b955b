/*
 * Compiles Ant-style include and exclude patterns to regular expressions once, in the constructor,
 * and accept tests each file's normalized path relative to the base directory against them. Paths
 * and patterns are both reduced to '/' separators, so a pattern written with backslashes matches
 * like its '/' form.
 */
package com.torrotix.commons.util;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Accepts files whose path below a base directory matches an include pattern and no exclude pattern.
 * Patterns are Ant-style: "*" and "?" within one path segment, "**" any number of directories, a trailing
 * "/" means everything below. No includes means everything is included.
 */
public class FilePatternFileFilter implements FileFilter {

    private final File baseDir;
    private final List<Pattern> includes;
    private final List<Pattern> excludes;

    public FilePatternFileFilter(File baseDir, Collection<String> includes, Collection<String> excludes) {
        this.baseDir = baseDir.getAbsoluteFile();
        this.includes = compile(includes);
        this.excludes = compile(excludes);
    }

    @Override
    public boolean accept(File file) {
        // Both paths are made absolute and normalized before relativize, so base/src/A.java yields
        // "src/A.java" and the base itself yields an empty path.
        String path = baseDir.toPath().normalize().relativize(file.getAbsoluteFile().toPath().normalize())
                .toString().replace(File.separatorChar, '/');
        return (includes.isEmpty() || matches(includes, path)) && !matches(excludes, path);
    }

    private static boolean matches(List<Pattern> patterns, String path) {
        for (Pattern p : patterns) {
            if (p.matcher(path).matches()) {
                return true;
            }
        }
        return false;
    }

    private static List<Pattern> compile(Collection<String> patterns) {
        List<Pattern> result = new ArrayList<Pattern>();
        if (patterns != null) {
            for (String pattern : patterns) {
                String p = pattern == null ? "" : pattern.trim().replace('\\', '/');
                if (p.isEmpty()) {
                    continue;
                }
                if (p.endsWith("/")) {
                    p += "**";
                }
                result.add(Pattern.compile(toRegex(p)));
            }
        }
        return result;
    }

    private static String toRegex(String pattern) {
        StringBuilder regex = new StringBuilder();
        String[] segments = pattern.split("/", -1);
        for (int i = 0; i < segments.length; i++) {
            String segment = segments[i];
            boolean last = i == segments.length - 1;
            if (segment.equals("**")) {
                // zero or more whole directories (everything below, at the end)
                regex.append(last ? ".*" : "(?:[^/]*/)*");
                continue;
            }
            for (char c : segment.toCharArray()) {
                if (c == '*') {
                    regex.append("[^/]*");
                }
                else if (c == '?') {
                    regex.append("[^/]");
                }
                else {
                    // Every other character is quoted on its own, so characters such as '.' or '('
                    // match literally.
                    regex.append(Pattern.quote(String.valueOf(c)));
                }
            }
            if (!last) {
                regex.append('/');
            }
        }
        return regex.toString();
    }
}
