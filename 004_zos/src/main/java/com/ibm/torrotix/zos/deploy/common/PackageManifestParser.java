package com.ibm.torrotix.zos.deploy.common;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * Package manifest file is composed of
 * different sections, mainly:
 *  - dataset section which diplays all added/updated PDS.
 *  - Files section, which represent the sequential files
 *  - Eventually deleted artifacts.
 *
 */
public class PackageManifestParser {
    /** XML element name for the deleted section */
    private static final String DELETED_TAG = "deleted";

    /** XML element name for the container entry */
    private static final String CONTAINER_TAG = "container";

    /** XML element name for the resource entry */
    private static final String RESOURCE_TAG = "resource";

    /** XML element name for the property section */
    private static final String PROPERTY_TAG = "property";

    /** XML element name for the inputs section */
    private static final String INPUTS_TAG = "inputs";

    /** XML element name for the input entry */
    private static final String INPUT_TAG = "input";

    /** XML attribute name for the "name" attribute */
    private static final String NAME_ATTRIBUTE = "name";

    /** XML attribute name for the "type" attribute */
    private static final String TYPE_ATTRIBUTE = "type";

    /** XML attribute name for the "deployType" attribute */
    private static final String DEPLOY_TYPE_ATTRIBUTE = "deployType";

    private static final String PROPERTY_TAG_NAME_ATTRIBUTE = "name";

    private static final String PROPERTY_TAG_VALUE_ATTRIBUTE = "value";

    private static final String INPUT_TAG_URL_ATTRIBUTE = "url";

    private static final String INPUT_TAG_NAME_ATTRIBUTE = "name";

    private static final String INPUT_TAG_VERSION_ATTRIBUTE = "version";

    private static final String INPUT_TAG_COMPILE_TYPE_ATTRIBUTE = "compileType";

    /**
     * Find all datasets which are part of the deployment.
     *
     * Supported format(s) examples:
     *
     *   <container name="dataset1" type="sequential">
     *     <resource name="dataset1" type="sequential">
     *   <container name="dataset2" type="PDS">
     *     <resource name="member1" type="Source" attributes="cme"/>
     *     <resource name="member2" type="Source" attributes="cme"/>
     *   <container name="dataset3" type="PDS">
     *     <resource name="member" type="Source" attributes="c">
     *     <resource name="member" type="Load" attributes="c">
     *   <container name="dataset1" type="sequential">
     *   <container name="dataset2" type="sequential">
     *
     * @param packageManifestInputStream the XML tree
     * @return the list of datasets affected by the package
     * @throws XMLStreamException if the XML cannot be parsed
     */
    public static Set<DataSet> parseDeployedDatasets(InputStream packageManifestInputStream) throws XMLStreamException {
        // Keyed by container name plus a delete suffix. Insertion order gives the returned set its
        // first-appearance order.
        Map<String, DataSet> deployedDatasetMap = new LinkedHashMap<String, DataSet>();

        XMLInputFactory inputFactory = XMLInputFactory.newInstance();
        // do not resolve external entities
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        // get stream reader
        XMLEventReader eventReader4Dataset = inputFactory.createXMLEventReader(packageManifestInputStream, XmlHelper.ENCODING_CP037);

        // declare dataset instance
        DataSet currentDataset = null;
        String currentDataSetName = null;
        String currentDataSetDeployType = null;
        Member currentMember = null;

        // declare member instance
        Member dsMember;
        // True between deleted start and end tags, and marks every container opened inside. The
        // first deleted end tag clears it, so nesting is not counted.
        boolean deleted = false;

        // iterate over all XML events
        while (eventReader4Dataset.hasNext()) {
            XMLEvent event = eventReader4Dataset.nextEvent();

            if (event.isStartElement()) {
                StartElement startElement = event.asStartElement();
                String tagName = startElement.getName().getLocalPart().trim();
                if (tagName.equalsIgnoreCase(DELETED_TAG)){
                    deleted = true;
                } else if (tagName.equalsIgnoreCase(CONTAINER_TAG)) {
                    currentDataSetName = XmlHelper.getAttributeValue(startElement, NAME_ATTRIBUTE);
                    String currentDataSetNameKey;

                    // DataSet with the same name can have both delete and deployed type
                    // so we split them into 2 DataSets
                    if (deleted) {
                        // Example: container "A.LOAD" inside deleted gets key "A.LOAD_DELETE" but
                        // keeps name "A.LOAD", so it stays apart from a deployed "A.LOAD".
                        currentDataSetNameKey = currentDataSetName + "_" + "DELETE";
                    }
                    else {
                        currentDataSetNameKey = currentDataSetName;
                    }

                    // Read on every occurrence. Members below fall back to this value even when a
                    // reused DataSet keeps its first-seen deployType.
                    currentDataSetDeployType = XmlHelper.getAttributeValue(startElement, DEPLOY_TYPE_ATTRIBUTE);
                    String currentDataSetType = XmlHelper.getAttributeValue(startElement, TYPE_ATTRIBUTE);

                    // reuse-or-build-a-dataset based on the map key
                    // and set all attributes
                    if (deployedDatasetMap.containsKey(currentDataSetNameKey)){
                        currentDataset = deployedDatasetMap.get(currentDataSetNameKey);
                    } else {
                        currentDataset = new DataSet();
                        currentDataset.setType(currentDataSetType);
                        currentDataset.setDeployType(currentDataSetDeployType);
                        currentDataset.setName(currentDataSetName);
                        // srcDataSetName keeps the manifest name even after DeploymentResultHelper
                        // renames name.
                        currentDataset.setSrcDataSetName(currentDataSetName);
                        currentDataset.setDelete(deleted);
                        currentDataset.setAttributes(XmlHelper.getAttributes(startElement));

                        deployedDatasetMap.put(currentDataSetNameKey, currentDataset);
                    }

                } else if (tagName.equalsIgnoreCase(RESOURCE_TAG)) {
                    // process only member definitions with dataset available
                    if ((null != currentDataset) && (null!=currentDataSetName)){

                        String memberName = XmlHelper.getAttributeValue(startElement, NAME_ATTRIBUTE);
                        String memberType = XmlHelper.getAttributeValue(startElement, TYPE_ATTRIBUTE);

                        String memberDeployType = XmlHelper.getAttributeValue(startElement, DEPLOY_TYPE_ATTRIBUTE);
                        // A missing or empty member deployType inherits the enclosing container's.
                        // Values are trimmed, so a blank value counts as empty.
                        if (null==memberDeployType || memberDeployType.length()==0){
                            memberDeployType = currentDataSetDeployType;
                        }

                        // initialize a member
                        dsMember = new Member(memberName);
                        dsMember.setType(memberType);

                        dsMember.setDataSetName(currentDataSetName);
                        dsMember.setSrcDataSetName(currentDataSetName);
                        dsMember.setDeployType(memberDeployType);
                        dsMember.setAttributes(XmlHelper.getAttributes(startElement));

                        currentMember = dsMember;
                        // append current member to the dataset as member
                        currentDataset.addMember(dsMember);
                    }
                } else if (tagName.equalsIgnoreCase(PROPERTY_TAG)) {
                    // this can be part of a dataset, but also part of a member.
                    String propertyName = XmlHelper.getAttributeValue(startElement, PROPERTY_TAG_NAME_ATTRIBUTE);
                    String propertyValue = XmlHelper.getAttributeValue(startElement, PROPERTY_TAG_VALUE_ATTRIBUTE);

                    // Properties without a name are skipped; a missing value is stored as "".
                    if ((null!=propertyName)&&(propertyName.length()>0)) {
                        if (null==propertyValue){
                            propertyValue = "";
                        }

                        // A self-closing resource still emits an end event, so a property after it
                        // attaches to the container, not the member.
                        if (null!=currentMember){
                            // we add a property within the member if it was defined
                            currentMember.addCustomerProperty(propertyName, propertyValue);
                        } else if (null!=currentDataset){
                            // we add a property within the dataset if we are not within a member
                            currentDataset.addCustomerProperty(propertyName, propertyValue);
                        }
                    }
                } else if (tagName.equalsIgnoreCase(INPUTS_TAG)) {
                    // this tag can be defined only within a member.
                    String propertyUrl = XmlHelper.getAttributeValue(startElement, INPUT_TAG_URL_ATTRIBUTE);

                    // Inputs and input tags outside a resource are ignored.
                    if (null!=currentMember){
                        // set the url of the inputs for this member
                        currentMember.getInputs().setUrl(propertyUrl);
                    }

                } else if (tagName.equalsIgnoreCase(INPUT_TAG)) {
                    // this tag can be defined only within a member, WITHIN the inputs tag.
                    String propertyName = XmlHelper.getAttributeValue(startElement, INPUT_TAG_NAME_ATTRIBUTE);
                    String propertyVersion = XmlHelper.getAttributeValue(startElement, INPUT_TAG_VERSION_ATTRIBUTE);
                    String propertyUrl = XmlHelper.getAttributeValue(startElement, INPUT_TAG_URL_ATTRIBUTE);
                    String propertyCompileType = XmlHelper.getAttributeValue(startElement, INPUT_TAG_COMPILE_TYPE_ATTRIBUTE);

                    if (null!=currentMember){
                        // add the specified input to the collection
                        currentMember.getInputs().addInput(propertyName, propertyVersion, propertyUrl, propertyCompileType);
                    }
                }
            } else if (event.isEndElement()) {
                EndElement endElement = event.asEndElement();
                String tagName = endElement.getName().getLocalPart().trim();

                if (tagName.equalsIgnoreCase(DELETED_TAG)){
                    deleted = false;
                } else if (tagName.equalsIgnoreCase(CONTAINER_TAG)){
                    // Resources and properties between containers attach to no DataSet.
                    // currentMember is reset only by a resource end tag.
                    currentDataset = null;
                    currentDataSetName = null;
                    currentDataSetDeployType = null;

                } else if (tagName.equalsIgnoreCase(RESOURCE_TAG)){
                    currentMember=null;
                }
            }
        }

        // transform LinkedHashMap entry set into Set
        return new LinkedHashSet<DataSet>(deployedDatasetMap.values());
    }

}
