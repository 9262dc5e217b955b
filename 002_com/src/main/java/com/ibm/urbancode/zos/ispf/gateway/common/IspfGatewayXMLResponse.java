/*
 * Parses the reply XML once, at construction, with a SAX handler, and serves the fields that
 * handler collected through plain getters.
 */
package com.ibm.urbancode.zos.ispf.gateway.common;

import com.ibm.torrotix.zos.common.util.IspfGatewayXMLOutputHandler;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The gateway's XML reply: operations log, command output, return code and reason codes.
 */
public class IspfGatewayXMLResponse {

    private final IspfGatewayXMLOutputHandler handler = new IspfGatewayXMLOutputHandler();

    /**
     * Package-private, so responses are made only inside this package, as the executor does from
     * process output.
     */
    IspfGatewayXMLResponse(String xml) throws ParserConfigurationException, SAXException, IOException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Any reply holding a DOCTYPE is rejected before entities are read; the feature name
        // belongs to Xerces-based parsers, and setFeature throws if the parser does not recognise
        // it.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
    }

    /**
     * Null when the reply holds no TSO or ISPF output.
     */
    public String getOutputText() {
        return handler.getOutputText();
    }

    public int getReturnCode() {
        // Trims before parsing, so a padded code such as " 4 " gives 4; a non-numeric code throws
        // NumberFormatException.
        return Integer.parseInt(handler.getReturnCode().trim());
    }

    public String getOperationsLog() {
        return handler.getOperationsLog();
    }

    public List<String> getReasonCodeList() {
        return handler.getReasonCodeList();
    }
}
