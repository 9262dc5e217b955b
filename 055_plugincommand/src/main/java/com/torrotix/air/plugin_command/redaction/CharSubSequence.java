/*
 * Presents a range of another character sequence as a sequence of its own, indexed from zero, and
 * reads characters from the source on each call rather than copying them.
 */
package com.torrotix.air.plugin_command.redaction;

/**
 * A view of part of a character sequence, without copying it.
 */
public final class CharSubSequence implements CharSequence {

    private final CharSequence source;

    private final int start;

    private final int end;

    public CharSubSequence(CharSequence source, int start, int end) {
        // The range is half-open: start 2 and end 2 on any source give an empty view.
        if (start < 0 || end > source.length() || start > end) {
            throw new IndexOutOfBoundsException("start " + start + ", end " + end + ", length "
                    + source.length());
        }
        this.source = source;
        this.start = start;
        this.end = end;
    }

    @Override
    public int length() {
        return end - start;
    }

    @Override
    public char charAt(int index) {
        if (index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("index " + index + ", length " + length());
        }
        return source.charAt(start + index);
    }

    @Override
    public CharSequence subSequence(int from, int to) {
        if (from < 0 || to > length() || from > to) {
            throw new IndexOutOfBoundsException("start " + from + ", end " + to + ", length " + length());
        }
        // Offsets are shifted by this view's start, so a view of 5..10 asked for 1..3 reads source
        // 6..8.
        return new CharSubSequence(source, start + from, start + to);
    }

    @Override
    public String toString() {
        return source.subSequence(start, end).toString();
    }
}
