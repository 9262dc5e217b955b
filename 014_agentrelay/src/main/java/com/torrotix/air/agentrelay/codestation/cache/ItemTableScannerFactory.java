/*
 * Builds an ItemTableScanner over a metadata input stream, constructing a new scanner on each
 * call.
 */
package com.torrotix.air.agentrelay.codestation.cache;

import com.torrotix.codestation2.common.aggregate.ItemTableScanner;

import java.io.IOException;
import java.io.InputStream;

class ItemTableScannerFactory {

    ItemTableScannerFactory(){}

    ItemTableScanner create(InputStream meta) throws IOException {
        return new ItemTableScanner(meta);
    }
}
