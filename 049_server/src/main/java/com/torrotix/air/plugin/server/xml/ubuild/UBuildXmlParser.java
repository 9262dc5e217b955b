package com.torrotix.air.plugin.server.xml.ubuild;

import com.torrotix.air.plugin_command.AutomationPlugin;
import com.torrotix.commons.xml.XMLParserFactoryHardener;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * Parses a plugin.xml with the ubuild flavour's handler.
 */
public class UBuildXmlParser {
    public AutomationPlugin parse(InputStream inStream)
            throws SAXException, ParserConfigurationException, IOException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        new XMLParserFactoryHardener().harden(factory);
        // The handler matches on localName, which SAX may leave empty unless namespace processing
        // is on.
        factory.setNamespaceAware(true);
        SAXParser parser = factory.newSAXParser();
        UBuildXMLContentHandler handler = new UBuildXMLContentHandler();
        parser.parse(inStream, handler);
        return handler.getPlugin();
    }
}
