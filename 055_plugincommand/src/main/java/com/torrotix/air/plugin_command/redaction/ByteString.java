package com.torrotix.air.plugin_command.redaction;

import java.util.Arrays;

/**
 * An immutable byte sequence used as a trie keyword.
 */
public final class ByteString {

    private final byte[] bytes;

    private int hash;

    /**
     * @param hash the hash code when known, -1 to compute it when first needed
     */
    public ByteString(int hash, byte[] bytes) {
        this.bytes = bytes.clone();
        this.hash = hash;
    }

    public int length() {
        return bytes.length;
    }

    /** The byte at the index, as 0..255. */
    public int byteAt(int index) {
        return bytes[index] & 0xFF;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteString && Arrays.equals(bytes, ((ByteString) o).bytes);
    }

    @Override
    public int hashCode() {
        if (hash == -1) {
            hash = Arrays.hashCode(bytes);
        }
        return hash;
    }
}
