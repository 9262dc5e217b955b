/*
 * Shared StAX helpers for the manifest parsers: reading one attribute or all attributes of a start
 * element, with values trimmed. Also holds the CP037 EBCDIC encoding name that every parser passes
 * to its event reader.
 */
package com.ibm.torrotix.zos.deploy.common;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;

public final class XmlHelper {

    /** encoding CP037 */
    public static final String ENCODING_CP037 = "CP037";

    private XmlHelper() {
    }

    public static String getAttributeValue(StartElement startElement, String attributeName) {
        String attributeValue = null;

        // Looks up by a QName with no namespace, so prefixed attributes don't match. Returns null
        // when the attribute is absent.
        Attribute attribute = startElement.getAttributeByName(new QName(attributeName));
        if(null!=attribute) {
            attributeValue = attribute.getValue().trim();
        }

        return attributeValue;
    }

    /**
     * All attributes of the element by local name, each value trimmed as getAttributeValue does.
     */
    public static Map<String, String> getAttributes(StartElement startElement) {
        Map<String, String> attributes = new HashMap<String, String>();
        Iterator<?> iterator = startElement.getAttributes();
        while (iterator.hasNext()) {
            Attribute attribute = (Attribute) iterator.next();
            // Keys are local names only, so attributes differing only by namespace collide and the
            // later one wins.
            attributes.put(attribute.getName().getLocalPart(), attribute.getValue().trim());
        }
        return attributes;
    }
}
