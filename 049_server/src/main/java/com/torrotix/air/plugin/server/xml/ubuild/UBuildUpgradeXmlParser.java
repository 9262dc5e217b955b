/*
 * Turns an upgrade.xml stream into a PluginUpgrade by running a SAX parse with a content handler
 * that collects the result, which is read back once parsing ends.
 */
package com.torrotix.air.plugin.server.xml.ubuild;

import com.torrotix.air.plugin_command.upgrade.PluginUpgrade;
import com.torrotix.commons.xml.XMLParserFactoryHardener;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * Parses an upgrade.xml with the ubuild flavour's handler.
 */
public class UBuildUpgradeXmlParser {
    public PluginUpgrade parse(InputStream inStream)
            throws SAXException, ParserConfigurationException, IOException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Hardens the factory before any parser is created from it, so the parser made below
        // carries those settings.
        new XMLParserFactoryHardener().harden(factory);
        // With namespace processing on, SAX reports namespace URIs and local names to the handler.
        factory.setNamespaceAware(true);
        SAXParser parser = factory.newSAXParser();
        // A fresh handler for each call; its result is read only after parse returns, and parse
        // failures propagate to the caller.
        UBuildUpgradeXMLContentHandler handler = new UBuildUpgradeXMLContentHandler();
        parser.parse(inStream, handler);
        return handler.getPluginUpgrade();
    }
}
