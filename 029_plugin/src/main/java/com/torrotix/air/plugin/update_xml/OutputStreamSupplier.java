/*
 * Supplies the output stream; processDocument calls it once, after editing, and closes it.
 */
package com.torrotix.air.plugin.update_xml;

import java.io.IOException;
import java.io.OutputStream;

@FunctionalInterface
public interface OutputStreamSupplier {
    public OutputStream get() throws IOException;
}
