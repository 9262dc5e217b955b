/*
 * Parses a rollback manifest, decoded as CP037, into a map from each action section (created,
 * updated or deleted) to the set of containers listed in it. One pass over StAX events tracks
 * whether the reader is inside an action section and inside a PDS container. PDS containers gather
 * their resource entries as Members and join the section's set when they close. Sequential
 * containers join as soon as they open and gather no members; containers of any other type are not
 * recorded. All section state is replaced when a section closes, so sections never share DataSet
 * objects.
 */
package com.ibm.torrotix.zos.deploy.common;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * parse the rollback.xml file
 */
public class RollbackManifestParser {
    private static final String TYPE_ATTRIBUTE = "type";
    private static final String NAME_ATTRIBUTE = "name";

    private static final String CONTAINER_TYPE_PDS_VALUE = "PDS";

    private static final String CONTAINER_TYPE_SEQ_VALUE = "sequential";

    /** XML element name for the created section */
    private static final String CREATED_TAG = "created";

    /** XML element name for the updated section */
    private static final String UPDATED_TAG = "updated";

    /** XML element name for the deleted section */
    private static final String DELETED_TAG = "deleted";

    /** XML element name for the container entry */
    private static final String CONTAINER_TAG = "container";

    /** XML element name for the resource entry */
    private static final String RESOURCE_TAG = "resource";

    /** XML attribute name for the "missing" attribute */
    private static final String MISSING_ATTRIBUTE = "missing";


    /**
     * Example: <created><container type="PDS" name="X"><resource name="M"
     * missing="true"/></container></created> yields {created=[X with member M flagged missing]}.
     * Only sections whose end tag is reached are stored. A second section with the same key
     * replaces the first one's set.
     */
    public static HashMap<String, Set<DataSet>> parseDataFromRollbackXml(InputStream rollbackInputStream) throws XMLStreamException {

        // Lets repeated PDS containers with the same name in one section merge into a single
        // DataSet whose members accumulate.
        Map<String, DataSet> datasetMap = new LinkedHashMap<String, DataSet>();
        HashMap<String, Set<DataSet>> parsedRollbackDataMap = new HashMap<String, Set<DataSet>>();
        Set<DataSet> containers = new LinkedHashSet<DataSet>();
        DataSet container = null;
        String parsedRollbackDataMapKey = null;

        boolean isInsideActionTag = false;
        // Tells resource handling whether the open container is a PDS; only then are resources
        // recorded.
        boolean isInsidePDSContainer = false;

        XMLInputFactory inputFactory = XMLInputFactory.newInstance();
        // do not resolve external entities
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        // get stream reader
        XMLEventReader eventReader4RollbackXml = inputFactory.createXMLEventReader(rollbackInputStream, XmlHelper.ENCODING_CP037);

        // iterate over all XML events
        while (eventReader4RollbackXml.hasNext()) {
            XMLEvent shipListReaderEvent = eventReader4RollbackXml.nextEvent();

            switch (shipListReaderEvent.getEventType()) {
                case XMLStreamConstants.START_ELEMENT:
                    StartElement startElement = shipListReaderEvent.asStartElement();
                    String nodeName = startElement.getName().getLocalPart().trim();

                    // The key keeps the tag's spelling from the file even though matching ignores
                    // case, so a section written as Created is stored under "Created".
                    if (isActionTag(nodeName)) {
                        isInsideActionTag = true;
                        parsedRollbackDataMapKey = nodeName;
                    } else if (isInsideActionTag) {
                        if (CONTAINER_TAG.equalsIgnoreCase(nodeName)) {
                            String containerType = XmlHelper.getAttributeValue(startElement, TYPE_ATTRIBUTE);
                            String containerName = XmlHelper.getAttributeValue(startElement, NAME_ATTRIBUTE);
                            if (containerType.equalsIgnoreCase(CONTAINER_TYPE_PDS_VALUE)){
                                isInsidePDSContainer = true;
                                // Reuses this section's DataSet for the name if one exists,
                                // otherwise starts a new one. The latest element's type and
                                // attributes overwrite the earlier ones.
                                container = datasetMap.getOrDefault(containerName, new DataSet(containerName));
                                container.setType(containerType);
                                container.setAttributes(XmlHelper.getAttributes(startElement));

                            } else {
                                // Any non-PDS container switches PDS mode off, so resources under
                                // it are ignored.
                                isInsidePDSContainer = false;
                                if (containerType.equalsIgnoreCase(CONTAINER_TYPE_SEQ_VALUE)) {
                                    container = new DataSet(containerName);
                                    container.setType(containerType);
                                    container.setAttributes(XmlHelper.getAttributes(startElement));
                                    // Sequential containers are added on open, and each one is a
                                    // new DataSet even when the name repeats.
                                    containers.add(container);
                                }
                            }
                        } else if (RESOURCE_TAG.equalsIgnoreCase(nodeName)) {
                            if (isInsidePDSContainer){
                                String resourceName = XmlHelper.getAttributeValue(startElement, NAME_ATTRIBUTE);
                                Member resource = new Member(resourceName);
                                String missingValue = XmlHelper.getAttributeValue(startElement, MISSING_ATTRIBUTE);

                                // parseBoolean is true only for "true" in any case; an absent
                                // attribute (null) or any other value leaves the member not
                                // missing.
                                if (Boolean.parseBoolean(missingValue)) {
                                    resource.setMissing();
                                }
                                container.addMember(resource);
                            }
                        }
                    }
                    break;

                case XMLStreamConstants.END_ELEMENT:
                    EndElement endElement = shipListReaderEvent.asEndElement();
                    String endNodeName = endElement.getName().getLocalPart().trim();

                    if (isActionTag(endNodeName)) {
                        // The stored set is then replaced by a fresh one below, so later sections
                        // can't change it.
                        parsedRollbackDataMap.put(parsedRollbackDataMapKey, containers);
                        parsedRollbackDataMapKey = null;
                        isInsideActionTag = false;
                        isInsidePDSContainer = false;
                        datasetMap = new LinkedHashMap<String, DataSet>();
                        containers = new LinkedHashSet<DataSet>();
                        container = null;
                    }
                    else if (CONTAINER_TAG.equalsIgnoreCase(endNodeName)) {
                        if (isInsidePDSContainer){
                            // PDS containers join the set only at their end tag, after all their
                            // resources have been added.
                            containers.add(container);
                            datasetMap.put(container.getName(), container);
                            isInsidePDSContainer = false;
                        }
                        container = null;
                    }
            }
        }

        return parsedRollbackDataMap;
    }


    private static boolean isActionTag(String nodeName) {
        // All three action tags match case-insensitively, both for opening and closing a section.
        return CREATED_TAG.equalsIgnoreCase(nodeName) || UPDATED_TAG.equalsIgnoreCase(nodeName) ||
                DELETED_TAG.equalsIgnoreCase(nodeName);
    }

}
