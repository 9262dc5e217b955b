/*
 * Base for every edit: it keeps the XPath text for messages and toString, and the compiled
 * expression for matching. apply(doc) evaluates the expression, gathers the matches into a list,
 * then calls the subclass's per-node apply on each one. Its result is how many of those calls
 * returned true, which DocumentUpdater treats as the edit's match count.
 */
package com.torrotix.air.plugin.update_xml;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class XmlOperation {
    
    private String xpath;
    protected XPathExpression xpathExpression;

    /**
     * The getClass calls reject a null string or expression at construction rather than at apply
     * time.
     */
    public XmlOperation(String xpath, XPathExpression xpathExpression) {
        this.xpath = xpath;
        xpath.getClass();
        this.xpathExpression = xpathExpression;
        xpathExpression.getClass();
    }

    
    int apply(Document doc) throws XPathExpressionException {
        int result = 0;
        // All matches are gathered before the first edit, so removing or replacing one node does
        // not change which nodes are visited next.
        List<Node> nodes = findXPathNodes(doc, xpathExpression);
        for (Node node : nodes) {
            if (apply(doc, node)) {
                result++;
            }
        }
        return result;
    }
    
    abstract boolean apply(Document doc, Node node);


    protected List<Node> findXPathNodes(Document doc, XPathExpression xpathExpression) throws XPathExpressionException {
        // The expression must yield a node set; one that evaluates to a string, number or boolean
        // fails here with XPathExpressionException.
        NodeList nodes = (NodeList) xpathExpression.evaluate(doc, XPathConstants.NODESET);
        List<Node> result = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            result.add(nodes.item(i));
        }
        return result;
    }

    public String getXpath() {
        return xpath;
    }
    
    @Override
    public String toString() {
        return Objects.toString(xpath);
    }
}
