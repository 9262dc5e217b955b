/*
 * Reads an XML package manifest through a StAX event stream and turns it into DataSet objects,
 * each holding its Member entries and custom properties. Local variables track the open deleted,
 * container and resource elements: start tags set them and end tags clear them. Resources attach
 * to the open container, and properties attach to the open resource or else to the open container.
 * Containers with the same name and deleted state merge into one entry, and the result keeps
 * first-seen order.
 */
package com.ibm.torrotix.zos.deploy.common;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class PackageManifestParser {

    private static final String DeletedTagName = "deleted";
    private static final String DataSetTagName = "container";
    private static final String MemberTagName = "resource";
    private static final String PropertyTagName = "property";
    private static final String NameAttribute = "name";
    private static final String TypeAttribute = "type";   
    private static final String DeployTypeAttribute = "deployType";
    /**
     * Character encoding name handed to createXMLEventReader for decoding the input stream.
     */
    private static final String packageManifestFileEncoding = "1047";
	private static final String PropertyTagNameAttribute = "name";
	private static final String PropertyTagValueAttribute = "value";

    /**
     * A repeated container with the same name and deleted state reuses the first DataSet, so that
     * DataSet keeps the first type and deployType while members from every occurrence build up.
     * Example: two <container name="A"> elements give one DataSet with both sets of resources, and
     * a third inside <deleted> becomes a separate DataSet keyed "A_DELETE" with delete set. The
     * stream is not closed here.
     */
    public static Set<DataSet> parseDeployedDatasets(InputStream rollbackInputStream) throws XMLStreamException {

        Map<String, DataSet> deployedDatasetMap = new LinkedHashMap<String, DataSet>();
        XMLInputFactory inputFactory = XMLInputFactory.newInstance();
        // Disabling external entity support stops the reader from resolving external entities that
        // the manifest refers to.
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        XMLEventReader eventReader4Dataset = null;

        try {
            eventReader4Dataset = inputFactory.createXMLEventReader(rollbackInputStream, packageManifestFileEncoding);

            DataSet currentDataset = null;
            String currentDataSetName = null;
            String currentDataSetNameKey = null;
            String currentDataSetDeployType = null;
            String currentDataSetType = null;
            Member currentMember = null;
            // Set by a deleted start tag and cleared by a deleted end tag, so every container
            // opened in between is flagged as a delete.
            boolean deleted = false;

            while (eventReader4Dataset.hasNext()) {
                XMLEvent event = eventReader4Dataset.nextEvent();

                if (event.isStartElement()) {
                    StartElement startElement = event.asStartElement();
                    // Only the local part is compared, ignoring case, so namespace prefixes are
                    // ignored and "Container" also matches.
                    String tagName = startElement.getName().getLocalPart().trim();

                    if (tagName.equalsIgnoreCase(DeletedTagName)) {
                        deleted = true;

                    } else if (tagName.equalsIgnoreCase(DataSetTagName)) {
                        currentDataSetName = getAttributeValue(startElement, NameAttribute);

                        // deleted containers are keyed apart from deployed ones with the same name
                        if (deleted) {
                            currentDataSetNameKey = currentDataSetName + "_DELETE";
                        } else {
                            currentDataSetNameKey = currentDataSetName;
                        }

                        currentDataSetDeployType = getAttributeValue(startElement, DeployTypeAttribute);
                        currentDataSetType = getAttributeValue(startElement, TypeAttribute);

                        // The existing entry is reused without updating its type or deployType.
                        if (deployedDatasetMap.containsKey(currentDataSetNameKey)) {
                            currentDataset = deployedDatasetMap.get(currentDataSetNameKey);
                        } else {
                            currentDataset = new DataSet();
                            currentDataset.setType(currentDataSetType);
                            currentDataset.setDeployType(currentDataSetDeployType);
                            currentDataset.setName(currentDataSetName);
                            currentDataset.setSrcDataSetName(currentDataSetName);
                            currentDataset.setDelete(deleted);

                            deployedDatasetMap.put(currentDataSetNameKey, currentDataset);
                        }

                    } else if (tagName.equalsIgnoreCase(MemberTagName)) {
                        // A resource outside any open container is skipped, and properties inside
                        // it are then dropped too, because both currentMember and currentDataset
                        // are null.
                        if (null != currentDataset && null != currentDataSetName) {
                            String memeberName = getAttributeValue(startElement, NameAttribute);
                            String memberType =  getAttributeValue(startElement, TypeAttribute);
                            // memberDeployType may or may not be available at this point. this value does not have to be set.
                            String memberDeployType = getAttributeValue(startElement, DeployTypeAttribute);

                            // A missing or blank deployType inherits the container's value. For
                            // example, a container with deployType="LOAD" and a resource without
                            // one gives a member with "LOAD". Because of the trim in
                            // getAttributeValue, a whitespace-only value counts as blank.
                            if (null == memberDeployType || memberDeployType.length() == 0) {
                                memberDeployType = currentDataSetDeployType;
                            }

                            Member dsMember = new Member();
                            dsMember.setName(memeberName);
                            dsMember.setType(memberType);
                            dsMember.setDataSetName(currentDataSetName);
                            dsMember.setSrcDataSetName(currentDataSetName);
                            dsMember.setDeployType(memberDeployType);
                            currentMember = dsMember;
                            currentDataset.addMember(dsMember);                      
                        }
                    }
                    else if (tagName.equalsIgnoreCase(PropertyTagName)) {
                         
                          String propertyName = getAttributeValue(startElement, PropertyTagNameAttribute);
                          String propertyValue = getAttributeValue(startElement, PropertyTagValueAttribute);
                          // Properties without a non-empty name are ignored, and a missing value
                          // is stored as an empty string.
                          if ((null != propertyName) && (propertyName.length() > 0)) {
                          if (null == propertyValue) { 
                            propertyValue = "";
                          }
                          // The open resource takes precedence, and only a property directly
                          // inside a container goes to the DataSet.
                          if (null != currentMember) {
                             currentMember.addCustomerProperty(propertyName, propertyValue);
                          } else if (null != currentDataset) {
                             currentDataset.addCustomerProperty(propertyName, propertyValue);
                        }
                    }
                     
                    }

                } else if (event.isEndElement()) {
                    EndElement endElement = event.asEndElement();
                    String tagName = endElement.getName().getLocalPart().trim();

                    if (tagName.equalsIgnoreCase(DeletedTagName)) {
                        deleted = false;

                    } else if (tagName.equalsIgnoreCase(DataSetTagName)) {
                        // Once cleared, later resources outside a container are skipped. The key
                        // and type are not cleared, but each container start tag reassigns them
                        // before they are used.
                        currentDataset = null;
                        currentDataSetName = null;
                        currentDataSetDeployType = null;

                    } else if (tagName.equalsIgnoreCase(MemberTagName)) {
                        // A property that appears after a resource closes but inside the same
                        // container attaches to the container.
                        currentMember = null;
                    }
                }
            } // while (eventReader4Dataset.hasNext())

        } catch (XMLStreamException e) {
            throw e;
        }
       
        // Built from the map values, so the set keeps the order in which each key was first seen.
        return new LinkedHashSet<DataSet>(deployedDatasetMap.values());
    } // public static Set<DataSet> parseDeployedDatasets(InputStream rollbackInputStream)


    /**
     * Returns the trimmed value of the named attribute with no namespace. It returns null when the
     * element, the name or the attribute is missing.
     */
    private static String getAttributeValue(StartElement startElement, String attributeName) {
        if (null != startElement && null != attributeName) {
            String attrValue = null;
            QName qn = new QName(attributeName);
            Attribute attribute = startElement.getAttributeByName(qn);

            if (null != attribute) {
                attrValue = attribute.getValue().trim();
            }

            return attrValue;

        } else {
            return null;
        }
    }
}
