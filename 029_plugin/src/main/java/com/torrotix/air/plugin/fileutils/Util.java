/*
 * Static helpers for splitting multi-line text into trimmed, non-empty lines mapped to objects,
 * and for null-or-empty checks.
 */
package com.torrotix.air.plugin.fileutils;

import java.io.File;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

class Util {
    /**
     * Resolved once at class load from the current directory.
     */
    public static final File WORK_DIR = Paths.get(".").toAbsolutePath().normalize().toFile();

    public static <T> List<T> parseMultiLineString(String input, Function<String, T> ctor) {
        // Null or blank input yields an immutable empty list.
        if (input == null || (input = input.trim()).isEmpty()) {
            return Collections.emptyList();
        }

        // \R treats "\r\n" as one break, so " a \r\n\r\n b " gives ctor("a"), ctor("b").
        return UNICODE_LINE_BREAKS.splitAsStream(input)
                .map(String::trim)
                .filter(line -> !line.isEmpty())
                .map(ctor)
                .collect(Collectors.toList());
    }

    public static boolean truthy(Collection<?> c) {
        return c != null && !c.isEmpty();
    }

    /**
     * Overloads are chosen at compile time, so an empty String typed as Object is truthy here.
     */
    public static boolean truthy(Object o) {
        return o != null;
    }

    public static boolean truthy(String s) {
        return s != null && !s.isEmpty();
    }

    private static final Pattern UNICODE_LINE_BREAKS = Pattern.compile("\\R");

    private Util() {
    }
}
