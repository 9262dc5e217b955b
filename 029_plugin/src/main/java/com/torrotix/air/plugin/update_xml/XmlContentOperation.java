/*
 * Base for the operations that carry a content node to insert, replace with or read text from; the
 * constructor rejects a null node through the getClass call.
 */
package com.torrotix.air.plugin.update_xml;

import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Node;

/**
 * An operation that includes some XML content. 
 */
public abstract class XmlContentOperation extends XmlOperation {
    
    private Node content;

    public XmlContentOperation(String xpath, XPathExpression xpathExpression, Node content) {
        super(xpath, xpathExpression);
        this.content = content;
        content.getClass();
    }

    protected Node getContent() {
        return content;
    }
}
