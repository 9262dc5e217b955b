package com.torrotix.commons.path;

/**
 * Helpers for '/'-separated paths such as "/a/b/c".
 */
public final class PathUtils {

    /**
     * Splits a path at its last '/': "/a/b/c" gives head "/a/b" and tail "c", "/c" gives
     * head "/", and a path without '/' gives head "".
     */
    public static HeadAndTail splitIntoHeadAndTail(String path) {
        int index = path.lastIndexOf('/');
        String head;
        if (index > 0) {
            head = path.substring(0, index);
        }
        else if (index == 0) {
            head = "/";
        }
        else {
            head = "";
        }
        return new HeadAndTail(head, path.substring(index + 1));
    }

    public static final class HeadAndTail {
        private final String head;
        private final String tail;

        private HeadAndTail(String head, String tail) {
            this.head = head;
            this.tail = tail;
        }

        public String getHead() {
            return head;
        }

        public String getTail() {
            return tail;
        }
    }

    private PathUtils() {
    }
}
