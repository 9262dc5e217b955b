/*
 * Dispatches XML elements to marshallers chosen by tag name. Marshallers are registered in a map
 * keyed by their name. Parsing starts from a stream or an element: the root's marshaller is looked
 * up, the context is given this engine, and the marshaller unmarshalls the element, calling
 * unmarshallChildElements for nested elements when it needs to. Registration must happen before
 * unmarshalling, or lookups fail.
 */
package com.torrotix.commons.xml.marshall;

import com.torrotix.commons.xml.DOMUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MarshallingEngine {
    /**
     * Keyed by marshaller name and matched against element tag names; only registerMarshaller
     * writes to it.
     */
    private Map<String, XmlMarshallerBase> name2marshaller = 
        new HashMap<String, XmlMarshallerBase>();
    
    /**
     * Protected, so only subclasses or classes in this package can create an engine.
     */
    protected MarshallingEngine() {
    }

    /**
     * Register a marshaller under its tag name. A later registration for the
     * same tag name replaces the earlier one.
     */
    public void registerMarshaller(XmlMarshallerBase marshaller) {
        name2marshaller.put(marshaller.getName(), marshaller);
    }
    
    public void unmarshall(InputStream inStream, MarshallingContext context)
    throws MarshallingRuntimeException {
        // A null stream does nothing and throws nothing.
        if (inStream != null) {
            try {
                Document doc = DOMUtils.loadDocument(inStream);
                Element rootElement = doc.getDocumentElement();
                unmarshall(rootElement, context);
            }
            catch (Exception e) {
                // Any failure, including the IllegalStateException for an unregistered root tag,
                // reaches callers wrapped in this exception.
                throw new MarshallingRuntimeException(e);
            }
        }
    }
    
    /**
     * Unmarshalls the model from a dom Element.
     * @param element Root element
     */
    public void unmarshall(Element element, MarshallingContext context) 
    throws MarshallingRuntimeException {
        XmlMarshallerBase marshaller = getMarshaller(element);
        if (marshaller == null) {
            throw new IllegalStateException("Marshaller not registered for "
                + "element: " + element.getTagName());
        }
        // Set before delegating, so the marshaller can reach this engine through the context to
        // unmarshall nested elements.
        context.setEngine(this);
        marshaller.unmarshall(element, context);
    }

    public void unmarshallChildElements(Element element, MarshallingContext context)
    throws MarshallingRuntimeException {
        NodeList childNodeList= element.getChildNodes();
        Node childNode = null;

        for (int i = 0; i < childNodeList.getLength(); i++) {
            childNode = childNodeList.item(i);
            // Text, comment and other non-element nodes are skipped; each child element must have
            // a registered marshaller or this throws IllegalStateException.
            if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                unmarshall((Element) childNode, context);
            }
        }
    }

    /**
     * Finds a marshaller instance suitable for this element.
     * @return marshaller or null
     */
    public XmlMarshallerBase getMarshaller(Element element) {
        // The lookup uses the exact tag name, including any prefix, and returns null when nothing
        // is registered.
        return name2marshaller.get(element.getTagName());
    }
}
