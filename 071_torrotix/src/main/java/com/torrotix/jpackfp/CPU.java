package com.torrotix.jpackfp;

/**
 * Processor architectures a Java package or executable can be built for.
 */
public enum CPU {
    X86,
    X86_64,
    ARM,
    ARM64,
    PPC,
    PPC64,
    PPC64LE,
    S390X,
    UNKNOWN
}
