package com.torrotix.air.plugin_command.redaction.trie;

/**
 * Receives the keywords a trie parser finds.
 */
public interface EmitHandler {

    /**
     * @return true to report no further keywords ending at the same byte
     */
    boolean emit(Emit emit);
}
