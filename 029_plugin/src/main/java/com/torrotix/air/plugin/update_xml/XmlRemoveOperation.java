/*
 * Removes each matched node from the tree and counts the removals. Attributes are detached from
 * their owner element, and other nodes are detached from their parent. The Document itself and any
 * node without a parent are logged, left alone and not counted.
 */
package com.torrotix.air.plugin.update_xml;

import javax.xml.xpath.XPathExpression;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlRemoveOperation extends XmlOperation {
    
    private static final Logger log = LogManager.getFormatterLogger(XmlRemoveOperation.class);

    public XmlRemoveOperation(String xpath, XPathExpression xpathExpression) {
        super(xpath, xpathExpression);
    }

    @Override
    boolean apply(Document doc, Node node) {
        if (node instanceof Document) {
            log.warn("The Document node was matched by expression %s. It can not be removed.", getXpath());
            return false;
        }
        // An attribute is not a child of its element, so it has to be removed through the owner
        // element instead of getParentNode.
        if ((node instanceof Attr)) {
            Attr attr = (Attr) node;
            Element element = attr.getOwnerElement();
            element.removeAttributeNode(attr);
        }
        else {
            // Removal through the parent is the only DOM route, so a node without a parent cannot
            // be removed and is reported instead.
            Node parent = node.getParentNode();
            if (parent == null) {
                log.warn("A node matched by expression %s had no parent node. It can not be removed.", getXpath());
                return false;
            }
            parent.removeChild(node);
        }
        return true;
    }
}
