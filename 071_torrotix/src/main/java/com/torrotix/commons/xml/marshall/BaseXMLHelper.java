/*
 * Converts objects of type T to and from DOM XML, where one object maps to an element and a list
 * maps to a collection element wrapping those object elements. Subclasses supply the two element
 * names and the per-element conversions. The list readers check the root name, then convert each
 * matching child through toObject(Element). The writers build a new Document, let toXML(T,
 * Document) produce the element and attach it as the root. createTextElement is a helper
 * subclasses can use for text-valued child elements.
 */
package com.torrotix.commons.xml.marshall;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.commons.xml.XMLParserFactoryHardener;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class BaseXMLHelper<T>
implements XMLHelper<T>{
    /**
     * Tag name that toObject(Document) requires on the root and that the list readers match among
     * the collection's children.
     */
    abstract public String getObjectElementName();
    /**
     * Tag name of the wrapping element that the list readers require and toXML(T[], Document)
     * creates.
     */
    abstract public String getObjectCollectionElementName();

    @Override
    public T toObject(Document doc) {
        Element element = doc.getDocumentElement();
        // The root name must match exactly; any other root is rejected before a subclass sees it.
        if (!element.getNodeName().equals(getObjectElementName())) {
            throw new IllegalArgumentException("XML Document to unmarshal a "
                    + "object from document, must have a root element of "
                    + getObjectElementName() + " and not "
                    + element.getNodeName());
        }
        return toObject(element);
    }

    @Override
    public List<T> toObjectList(Element element) {
        // Unlike toObjectList(Document), this accepts any element, not only a document root, as
        // long as its name matches.
        if (!element.getNodeName().equals(getObjectCollectionElementName())) {
            throw new IllegalArgumentException("XML Document to unmarshal object"
                    + " array from element, must have a root element of "
                    + getObjectCollectionElementName() + " and not "
                    + element.getNodeName());
        }

        List<T> list = new ArrayList<T>();
        
        // Children are selected by the object element name, so children with other names are not
        // converted.
        for (Element childElement : DOMUtils.getChildElementArray(element,
                getObjectElementName())) {
            T child = toObject(childElement);
            // A null from toObject(Element) is dropped, so the list can be shorter than the number
            // of matching children, for example 2 entries from 3 children.
            if (child != null) {
                list.add(child);
            }
        }
        
        return list;
    }

    @Override
    public List<T> toObjectList(Document doc) {
        Element docElement = doc.getDocumentElement();
        // The same rule as toObjectList(Element), applied to the document's root element.
        if (!docElement.getNodeName().equals(getObjectCollectionElementName())) {
            throw new IllegalArgumentException("XML Document to unmarshal object"
                + " array from document, must have a root element of "
                + getObjectCollectionElementName() + " and not "
                + docElement.getNodeName());
        }
        
        List<T> list = new ArrayList<T>();
        for (Element element : DOMUtils.getChildElementArray(docElement, 
            getObjectElementName())) {
            T object = toObject(element);
            if (object != null) {
                list.add(object);
            }
        }
        
        return list;
    }

    @Override
    public Document toXML(T object)
    throws ParserConfigurationException {
        // Each call builds its own factory and builder, so calls share no parser state.
        XMLParserFactoryHardener xmlUtils = new XMLParserFactoryHardener();
        
        DocumentBuilderFactory factory = xmlUtils.newDocumentBuilderFactory();
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document doc = builder.newDocument();
        // The subclass must create the element with doc, since a node can only be appended to the
        // Document that created it.
        Element docElement = toXML(object, doc);
        doc.appendChild(docElement);
        return doc;
    }

    @Override
    public Document toXML(T[] array)
    throws ParserConfigurationException {
        XMLParserFactoryHardener xmlUtils = new XMLParserFactoryHardener();
        
        DocumentBuilderFactory factory = xmlUtils.newDocumentBuilderFactory();
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document doc = builder.newDocument();
        Element docElement = toXML(array, doc);
        doc.appendChild(docElement);
        return doc;
    }

    @Override
    public Element toXML(T[] array, Document doc) {
        // Children are appended in array order; an empty array gives an empty collection element,
        // and a null array fails with a NullPointerException in the loop.
        Element element = doc.createElement(getObjectCollectionElementName());
        
        for (T object : array) {
            Element childElement = toXML(object, doc);
            element.appendChild(childElement);
        }
        
        return element;
    }
    
    /**
     * Creates an element with a text node in the appropriate way - in CDATA
     * if the value contains characters that would be escaped, or with no
     * text node at all if the value is null
     */
    protected Element createTextElement(Document doc, String name, String value) {
        
        Element element = doc.createElement(name);
        
        // A null value leaves the element empty, with no child node, so a reader sees no text at
        // all.
        if (value != null) {
            boolean escape = false;
            
            char[] chars = value.toCharArray();
            // The !escape test stops the scan at the first special character, since one match
            // settles the choice.
            for (int i = 0; i < chars.length && !escape; i++) {
                char c = chars[i];
                escape = c == '<'
                    || c == '>'
                    || c == '\''
                    || c == '"'
                    || c == '&';
            }
            
            // For example "a&b" goes into a CDATA section, while "abc" and the empty string become
            // plain text nodes.
            if (escape) {
                element.appendChild(doc.createCDATASection(value));
            }
            else {
                element.appendChild(doc.createTextNode(value));
            }
        }
        
        return element;
    }
}
