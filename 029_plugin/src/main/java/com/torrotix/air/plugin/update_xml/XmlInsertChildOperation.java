/*
 * Appends a deep copy of the content node as the last child of each matched element. Only Element
 * matches count as successes. An attribute match logs a warning and, like any other non-element
 * match, adds nothing and returns false.
 */
package com.torrotix.air.plugin.update_xml;

import javax.xml.xpath.XPathExpression;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlInsertChildOperation extends XmlContentOperation {
    
    private static final Logger log = LogManager.getFormatterLogger(XmlInsertChildOperation.class);
    
    public XmlInsertChildOperation(String xpath, XPathExpression xpathExpression, Node content) {
        super(xpath, xpathExpression, content);
    }

    @Override
    boolean apply(Document doc, Node existingNode) {
        // The content is imported into the target document before it is appended
        // as a child of the matched element.

        if (existingNode instanceof Attr) {
            log.warn("An Attribute node was matched by expression %s. A child can not be added to it.", getXpath());
        }
        if ((existingNode instanceof Element)) {
            // A fresh copy for each match lets one operation insert at several places; under DOM
            // rules, appending a DocumentFragment adds its children rather than the fragment
            // itself.
            Node newNode = doc.importNode(getContent(), true);
            existingNode.appendChild(newNode);
            return true;
        }
        return false;
    }

}
