package com.torrotix.air.plugin_command.redaction.trie;

import com.torrotix.air.plugin_command.redaction.ByteString;

/**
 * A keyword found by a trie parser; it ends at the byte just parsed.
 */
public class Emit {

    private final ByteString keyword;

    public Emit(ByteString keyword) {
        this.keyword = keyword;
    }

    public ByteString getKeyword() {
        return keyword;
    }
}
