/*
 * Parses an XML input stream into a DOM Document, with namespace awareness chosen by the caller
 * and DTD validation turned off. The stream is closed whether parsing succeeds or throws, so
 * callers must not reuse it.
 */
package com.torrotix.air.plugin.ant.external.com.torrotix.air.plugin_command.schema_migration;

import com.torrotix.air.plugin.ant.external.com.torrotix.commons.xml.DocumentBuilderFactoryBuilder;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Simple xml Document parser.
 */
public class DocumentReader {

    public Document readDocument(InputStream docFileIn, boolean namespaceAware) throws ParserConfigurationException,
            SAXException, IOException {
        Document doc = null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactoryBuilder.newBuilder().newDocumentBuilderFactory();
            factory.setNamespaceAware(namespaceAware);
            factory.setValidating(false);

            DocumentBuilder builder = factory.newDocumentBuilder();
            doc = builder.parse(docFileIn);
        }
        finally {
            // Closing in finally means parse and configuration exceptions still propagate, but
            // only after the stream is released.
            docFileIn.close();
        }

        return doc;
    }
}
