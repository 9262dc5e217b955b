package com.torrotix.jpackfp;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Archive formats of Java packages, with the file name extensions (without the dot) each uses.
 */
public enum PackageFormat {
    ZIP("zip"),
    TAR("tar"),
    TARGZ("tar.gz", "tgz"),
    TARBZ2("tar.bz2", "tbz2"),
    UNKNOWN;

    private final List<String> extensions;

    private PackageFormat(String... extensions) {
        this.extensions = Collections.unmodifiableList(Arrays.asList(extensions));
    }

    public List<String> getExtensions() {
        return extensions;
    }
}
