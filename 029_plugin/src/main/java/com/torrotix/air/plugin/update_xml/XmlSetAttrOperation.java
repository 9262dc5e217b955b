/*
 * Sets a named attribute on each matched element to the text held in the content node, creating it
 * or overwriting an existing value. Matches that are not elements are logged and not counted.
 */
package com.torrotix.air.plugin.update_xml;

import javax.xml.xpath.XPathExpression;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class XmlSetAttrOperation extends XmlContentOperation {
    
    private static final Logger log = LogManager.getFormatterLogger(XmlSetAttrOperation.class);

    String attrName;
    
    public XmlSetAttrOperation(String xpath, XPathExpression xpathExpression, String attrName, Text node) {
        super(xpath, xpathExpression, node);
        this.attrName = attrName;
        attrName.getClass();
    }
    
    @Override
    boolean apply(Document doc, Node existingNode) {
        if (!Element.class.isInstance(existingNode)) {
            log.warn("Ignoring a non-Element match for expression %s. It can not have an attribute assigned.", getXpath());
            return false;
        }
        Element el = (Element) existingNode;
        // The value is read back from the Text node, so "a<b" is stored as that literal string and
        // escaped only when the document is serialized.
        String value = getContent().getTextContent();
        el.setAttribute(attrName, value);
        
        return true;
    }
}
