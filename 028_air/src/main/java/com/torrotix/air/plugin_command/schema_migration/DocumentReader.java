/*
 * Parses an XML stream into a DOM Document using a factory from the commons builder, with
 * namespace awareness chosen by the caller and validation switched off.
 */
package com.torrotix.air.plugin_command.schema_migration;

import com.torrotix.commons.xml.DocumentBuilderFactoryBuilder;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class DocumentReader {

    public Document readDocument(InputStream docFileIn, boolean namespaceAware) throws ParserConfigurationException, SAXException, IOException {
        Document doc = null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactoryBuilder.newBuilder().newDocumentBuilderFactory();
            factory.setNamespaceAware(namespaceAware);
            factory.setValidating(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            doc = builder.parse(docFileIn);
        }
        finally {
            // The stream is closed here even when parsing throws, so the caller hands it over and
            // must not reuse it afterwards.
            docFileIn.close();
        }

        return doc;
    }
}
