package com.torrotix.commons.xml;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML utilities support.
 */
public class XPathUtils {
    
    /**
     * Null until set. While null, queries run with no namespace resolver, so prefixed names in
     * expressions cannot be bound.
     */
    private NamespaceContext namespaceContext;

    /**
     * @param namespaceMap a mapping of prefixes to namespace uris. 
     * To use a default namespace pass in the empty string as the key.
     */
    public void setNamespacePrefixMap(Map<String, String> namespaceMap) {
        // Replaces any context set earlier, so the map becomes the only source of prefix bindings.
        setNamespaceContext(new NamespaceContextMapper(namespaceMap));
    }
    
    /**
     * @param namespaceContext the namespaceContext to set
     */
    public void setNamespaceContext(NamespaceContext namespaceContext) {
        this.namespaceContext = namespaceContext;
    }

    /**
     * @return the namespaceContext
     */
    public NamespaceContext getNamespaceContext() {
        return this.namespaceContext;
    }

    /**
     * Extracts the text from an xpath. 
     * 
     * @param base Base element <code>xpath</code> uses for queries.
     * @param xpath a String for the xpath.
     * @return the String result of the xpath, or null if it wasn't found.
     * @throws XPathExpressionException when the <code>xpath</code> parameter is malformed.
     */
    public String getXPathText(Element base, String xpath) 
        throws XPathExpressionException {
        
        XPathExpression expression = buildXPath().compile(xpath);
        
        // STRING evaluation yields the string value of the first match in document order, or an
        // empty string when nothing matches.
        String result = (String)expression.evaluate(base, XPathConstants.STRING);
        
        // An empty string maps to null, so a missing node and a matched node with empty text look
        // the same to callers.
        return ((result == null) || (result.length() == 0)) ? null : result; 
    }
    
    /**
     * Extracts the texts for an xpath.
     * 
     * @param base Base element <code>xpath</code> uses for queries.
     * @param xpath a String for the xpath.
     * @return a List<String> of xpath results.
     * @throws XPathExpressionException when the <code>xpath</code> parameter is malformed.
     */
    public List<String> getXPathTextList(Element base, String xpath) 
        throws XPathExpressionException {
        
        XPathExpression expression = buildXPath().compile(xpath);
        
        NodeList nodes = (NodeList)expression.evaluate(base, XPathConstants.NODESET);
        
        List<String> result = new ArrayList<String>();
        
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            
            // check that the node has a value (instead of a object)
            // i.e. a text, cdata, or attribute node
            short nodeType = node.getNodeType();
            // Element and other node types are dropped without error. To get values, select text()
            // or an attribute, for example "item/@name".
            if ((nodeType == Node.TEXT_NODE)
                    || (nodeType == Node.CDATA_SECTION_NODE)
                    || (nodeType == Node.ATTRIBUTE_NODE)) {
                // get the text from the node and add to results
                String value = node.getTextContent();
                result.add(value);
            }
            
        }
        
        return result;
    }
    
    /**
     * Extracts the first node for an xpath.
     * 
     * @param base Base element <code>xpath</code> uses for queries.
     * @param xpath a String for the xpath.
     * @return an xml Element for the result of the xpath, or null if it wasn't found.
     * @throws XPathExpressionException when the <code>xpath</code> parameter is malformed.
     */
    public Element getXPathElement(Element base, String xpath) throws XPathExpressionException {
        XPathExpression expression = buildXPath().compile(xpath);
        
        // Only the first match in document order is returned, and it must be an element or the
        // cast fails. No match gives null.
        Element result = (Element)expression.evaluate(base, XPathConstants.NODE);
        
        return result; 
    }
    
    /**
     * Extracts all the nodes for an xpath.
     * 
     * @param base Base element <code>xpath</code> uses for queries.
     * @param xpath a String for the xpath.
     * @return a List<Element> for the result of the xpath or an empty list if it wasn't found.
     * @throws XPathExpressionException when the <code>xpath</code> parameter is malformed.
     */
    public List<Element> getXPathElements(Element base, String xpath) 
        throws XPathExpressionException {
        
        XPathExpression expression = buildXPath().compile(xpath);
        NodeList nodes = (NodeList)expression.evaluate(base, XPathConstants.NODESET);

        List<Element> result = new ArrayList<Element>();
        for (int i = 0; i < nodes.getLength(); i++) {
            // Every match must be an element; a text or attribute match makes this cast fail.
            result.add((Element)nodes.item(i));
        }
        
        return result; 
    }
    
    /**
     * Quotes a string in an xpath statement so that it can be used within
     * xpath method calls like #getXPathText, #getXPathElement, etc.
     * 
     * @param text the string to be quoted.
     * @return the quoted string.
     */
    public String quotedXPathString(String text) {
        // Uses whichever quote character the text lacks, so it's becomes "it's" and say "hi"
        // becomes 'say "hi"'. The text must not be null.
        if (text.indexOf('\'') == -1) {
            // no single quote found, so just use those
            return "'" + text + "'";
        }
        else if (text.indexOf('"') == -1) {
            // no double quote found, so just use those
            return '"' + text + '"';
        } else {
            // both single and double quotes were found: build a concat() call of
            // single-quoted parts, with each single quote given as a double-quoted literal
            return "concat('" + text.replace("'", "', \"'\", '") + "')"; 
        }
    }
    
    /**
     * A new factory and XPath are made for each query, so no XPath instance is shared between
     * calls and each call sees the current namespace context.
     */
    private XPath buildXPath() {
        XPathFactory factory = XPathFactory.newInstance();
        XPath xpath = factory.newXPath();
        
        // set a namespace resolver if one has been specified
        if (this.namespaceContext != null) {
            xpath.setNamespaceContext(this.namespaceContext);
        }
        
        return xpath;
    }
}
