package com.torrotix.jpackfp;

/**
 * Executable file formats.
 */
public enum ExeFormat {
    ELF,
    PE,
    MACHO,
    UNKNOWN
}
