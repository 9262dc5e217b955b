package com.torrotix.air.agent.javahome.archive;

import java.io.IOException;

import org.apache.commons.compress.archivers.ArchiveEntry;

/**
 * Reads the entries of one archive and hands each to a Writer.
 */
abstract class Scanner {
    abstract void scan(Writer w) throws IOException;

    String getEntryName(ArchiveEntry entry) {
        return entry.getName();
    }
}
