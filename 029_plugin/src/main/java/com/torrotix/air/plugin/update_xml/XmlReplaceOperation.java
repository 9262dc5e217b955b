/*
 * Replaces each matched node with a deep copy of the content imported into the target document.
 * Three matches are refused and not counted: the Document node, the document element when the
 * content is not an Element (which would leave no single root), and an attribute when the content
 * is not an attribute. Otherwise the new node takes the old node's position among its parent's
 * children.
 */
package com.torrotix.air.plugin.update_xml;

import javax.xml.xpath.XPathExpression;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlReplaceOperation extends XmlContentOperation {
    
    private static final Logger log = LogManager.getFormatterLogger(XmlReplaceOperation.class);
    
    public XmlReplaceOperation(String xpath, XPathExpression xpathExpression, Node content) {
        super(xpath, xpathExpression, content);
    }

    @Override
    boolean apply(Document doc, Node existingNode) {
        if (existingNode instanceof Document) {
            log.warn("The Document node was matched by expression %s. It can not be replaced.", getXpath());
            return false;
        }
        Node content = getContent();
        Element docElement = doc.getDocumentElement();
        if (existingNode.equals(docElement) && !(Element.class.isInstance(content))) {
            log.warn("The documentElement was matched by expression %s. It can not be replaced with a text node.", getXpath());
            return false;
        }
        
        // Each match gets its own imported copy, so one operation can replace several nodes.
        Node newNode = doc.importNode(content, true /*deep*/);
        if ((existingNode instanceof Attr)) {
            // An attribute can only be replaced by another attribute.
            if (!(Attr.class.isInstance(newNode))) {
                return false;
            }
            Attr attr = (Attr) existingNode;
            Attr newAttr = (Attr) newNode;
            Element element = attr.getOwnerElement();
            element.removeAttributeNode(attr);
            // The imported attribute is attached to the same element the old one was removed from.
            element.setAttributeNodeNS(newAttr);
        }
        else {
            Node parent = existingNode.getParentNode();
            Node lastChild = parent.getLastChild();
            // Both branches keep the position. Example: with children [a, b, c], replacing b
            // inserts X before b to give [a, X, b, c], then removes b to give [a, X, c]; replacing
            // c removes it first and then appends, giving [a, b, X].
            if (existingNode.equals(lastChild)) {
                parent.removeChild(existingNode);
                parent.appendChild(newNode);
            }
            else {
                parent.insertBefore(newNode, existingNode);
                parent.removeChild(existingNode);
            }
        }
        return true;
    }
}
