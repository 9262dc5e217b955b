package com.torrotix.air.agent.javahome.archive;

import java.nio.file.Path;

/**
 * Makes the scanner of an archive file.
 */
@FunctionalInterface
interface ScannerFactory {
    Scanner create(Path source);
}
