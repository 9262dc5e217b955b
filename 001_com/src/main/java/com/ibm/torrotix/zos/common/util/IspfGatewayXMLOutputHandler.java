/*
 * Parses an XML response with SAX and keeps the text of the OPERATIONS-LOG, TSO or ISPF, and
 * RETURN-CODE elements, and turns each REASON-CODE into an "ID: text" entry. All text goes into
 * one shared buffer that each start tag clears and each end tag reads. The getters return results
 * only after parsing has finished.
 */
package com.ibm.torrotix.zos.common.util;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class IspfGatewayXMLOutputHandler extends DefaultHandler {
    private StringBuilder tagValue = new StringBuilder();
    private String reasonCodeId;
    private String returnCode;
    private List<String> reasonCodeList = new ArrayList<String>();
    private String operationsLog;
    private String outputText;
    
    public String getOperationsLog() {
        return operationsLog;
    }
    
    public String getOutputText() {
        return outputText;
    }

    public String getReturnCode() {
        return returnCode;
    }
    
    public List<String> getReasonCodeList() {
        return reasonCodeList;
    }
    
    @Override
    public void startElement(String uri, String localName, String qName, 
                Attributes attributes) {
        // Because the buffer is cleared here, a parent element's value keeps only the text that
        // follows its last child's start tag.
        tagValue.setLength(0);
        if (qName.equals("REASON-CODE")) {
            // The ID is saved now because endElement receives no attributes.
            reasonCodeId = attributes.getValue("ID");
        }
    }
    
    @Override
    public void endElement(String uri, String localName,
            String qName) {
        if (qName.equals("OPERATIONS-LOG")) {
            operationsLog = tagValue.toString();
        }
        else if (qName.equals("TSO") || qName.equals("ISPF")) {
            // TSO and ISPF write to the same field, so whichever of them ends last wins.
            outputText = tagValue.toString();
        }
        else if (qName.equals("RETURN-CODE")) {
            returnCode = tagValue.toString(); 
        }
        else if (qName.equals("REASON-CODE")) {
            // For example, ID "8" with the text "bad input" adds "8: bad input". A missing ID
            // yields "null: bad input".
            reasonCodeList.add(reasonCodeId + ": " + tagValue.toString());
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // SAX may split one text run across several calls, so the chunks are appended rather than
        // assigned.
        tagValue.append(ch, start, length);
    }
}
