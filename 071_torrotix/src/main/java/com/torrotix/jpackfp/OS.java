package com.torrotix.jpackfp;

/**
 * Operating systems a Java package or executable can be built for.
 */
public enum OS {
    LINUX,
    WINDOWS,
    MACOS,
    UNKNOWN
}
