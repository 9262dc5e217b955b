/*
 * Reads a container mapper XML document, decoded as CP037, into a map from source container name
 * to target container name. A single pass over StAX events remembers the names from the
 * sourceContainer and targetContainer elements of the current map element. It stores the pair when
 * that map element closes. Tag names match case-insensitively and by local name only.
 */
package com.ibm.torrotix.zos.deploy.common;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * parse the container mapper xml.
 */
public class ContainerMapperParser {
    private static final String MAP_NODE_NAME = "map";
    private static final String SOURCE_CONTAINER_NODE_NAME = "sourceContainer";
    private static final String TARGET_CONTAINER_NODE_NAME = "targetContainer";

    private static final String NAME_ATTRIBUTE = "name";


    /**
     * Returns an empty map when no map element has both names. For example, <map><sourceContainer
     * name="A"/><targetContainer name="B"/></map> yields {A=B}. A repeated source name keeps the
     * target from the later map element.
     */
    public static Map<String, String> parseDeployRulerMapper(InputStream containerMapperInputStream) throws XMLStreamException {
        XMLInputFactory inputFactory = XMLInputFactory.newInstance();
        // do not resolve external entities
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);

        Map<String, String> rulerMapper = new HashMap<String, String>();

        XMLEventReader eventReader4RulerMaps = inputFactory.createXMLEventReader(
                containerMapperInputStream, XmlHelper.ENCODING_CP037);

        String currentSourceName = null;
        String currentTargetName = null;


        while (eventReader4RulerMaps.hasNext()) {
            XMLEvent event = eventReader4RulerMaps.nextEvent();

            if (event.isStartElement()) {
                StartElement startElement = event.asStartElement();
                String tagName = startElement.getName().getLocalPart().trim();

                if (tagName.equalsIgnoreCase(MAP_NODE_NAME)) {
                    // Clearing on each map start keeps a pair from mixing in a name left over from
                    // an earlier, incomplete map element.
                    currentSourceName = null;
                    currentTargetName = null;
                } else if (tagName.equalsIgnoreCase(SOURCE_CONTAINER_NODE_NAME)) {
                    currentSourceName = XmlHelper.getAttributeValue(startElement, NAME_ATTRIBUTE);

                } else if (tagName.equalsIgnoreCase(TARGET_CONTAINER_NODE_NAME)) {
                    currentTargetName = XmlHelper.getAttributeValue(startElement, NAME_ATTRIBUTE);
                }
            } else if (event.isEndElement()) {
                EndElement endElement = event.asEndElement();
                String tagName = endElement.getName().getLocalPart().trim();

                if (tagName.equalsIgnoreCase(MAP_NODE_NAME)) {
                    // A map element lacking either name adds nothing, so no entry ever holds a
                    // null key or value.
                    if (null != currentSourceName && null != currentTargetName) {
                        rulerMapper.put(currentSourceName, currentTargetName);
                        currentSourceName = null;
                        currentTargetName = null;
                    }
                }
            }
        }

        return rulerMapper;
    }

}
