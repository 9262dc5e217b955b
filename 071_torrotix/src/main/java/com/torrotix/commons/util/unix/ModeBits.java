/*
 * Static predicates that each test one bit of a numeric Unix mode: set-uid, set-gid and sticky,
 * then read, write and execute for user, group and others. For example, 04755 has set-uid and all
 * user bits set, and its group and others bits readable and executable but not writable.
 */
package com.torrotix.commons.util.unix;

/**
 * Tests of the bits of a numeric Unix file mode (e.g. 04755).
 */
final class ModeBits {

    private ModeBits() {
    }

    static boolean isSetUid(int mode) {
        // Only the masked bit counts, so bits above 07777 never change a result.
        return (mode & 04000) != 0;
    }

    static boolean isSetGid(int mode) {
        return (mode & 02000) != 0;
    }

    static boolean isSticky(int mode) {
        return (mode & 01000) != 0;
    }

    static boolean isUserReadable(int mode) {
        return (mode & 0400) != 0;
    }

    static boolean isUserWritable(int mode) {
        return (mode & 0200) != 0;
    }

    static boolean isUserExecutable(int mode) {
        return (mode & 0100) != 0;
    }

    static boolean isGroupReadable(int mode) {
        return (mode & 040) != 0;
    }

    static boolean isGroupWritable(int mode) {
        return (mode & 020) != 0;
    }

    static boolean isGroupExecutable(int mode) {
        return (mode & 010) != 0;
    }

    static boolean isOtherReadable(int mode) {
        return (mode & 04) != 0;
    }

    static boolean isOtherWritable(int mode) {
        return (mode & 02) != 0;
    }

    static boolean isOtherExecutable(int mode) {
        return (mode & 01) != 0;
    }
}
