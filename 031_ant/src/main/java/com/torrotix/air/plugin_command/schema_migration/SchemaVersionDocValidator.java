package com.torrotix.air.plugin_command.schema_migration;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A Stateless plugin.xml file validator that will take a plugin.xml file in any compatible schema
 * version and will produce its schema validation results.
 * Then another level will provide translation, row or set level translation
 * from one version of one schema to another (both compatible).
 * This leads to a chain where the latest schema version validator expects that when it is evoked that all prior
 * compatible validators have each had their shot and done their best to move a document up to the version of interest
 * (typically their version) programmatically, then the validator can also be used to validate the doc against the 
 * schema.
 */
public abstract class SchemaVersionDocValidator {

    public static final String HANDLER_DESCRIPTOR_FILE = "plugin.xml";

    /**
     * Get the schema's namespace url for this version of the schema
     * @return the list of namespace urls appropriate for this version of the plugin.xml schema
     */
    protected abstract List<String> getSchemaNamespaceURIs();

    /**
     * Get the list of the fully qualified file names for this version schema
     * - the validation routine will enforce that all of these load properly.
     * Typically, this is a simple one-file list, but in some cases a set of schemas maybe necessary for throughout
     * validation to be done.
     * @return the list of the fully qualified file names for this version schema
     */
    protected abstract List<String> getSchemaFileNames();

    /**
     * Occasionally, a plugin's document requires validation beyond what is included in the schemas for this version
     * (for instance a target-type step that may have different rules per target type). 
     * This additional validation may be implemented in the same way as the schema, but be caution to be certain that
     * the code does not get out of hand with complex rules.
     * @param doc the final model document to validate outside the plugin.xml schema
     * @throws IOException because of any IO issues
     * @throws SchemaValidationException plugin.xml model document validation errors if any
     */
    public void validateDocBeyondSchema(Document doc) throws IOException, SchemaValidationException {

        // This does nothing by default - it may be used by subclasses to perform additional validation as necessary!

    }

    /**
     * Validate a model document against the plugin.xml schema for this version
     * @param docText an XML document text
     * @throws SchemaValidationException if any errors arise
     */
    public void validateDocAgainstSchema(String docText) throws SchemaValidationException {
        if(docText == null) {
            throw new NullPointerException("DocText can't be null.");
        }

        InputStream docStream = new ByteArrayInputStream(docText.getBytes(StandardCharsets.UTF_8));
        validateDocAgainstSchema(docStream);
    }

    /**
     * Validate a model document against the plugin.xml schema for this version
     * @param docStream an input stream for an XML document of the plugin.xml model
     * @throws SchemaValidationException if any errors arise
     */
    public void validateDocAgainstSchema(InputStream docStream)
            throws SchemaValidationException {
        if(docStream == null) {
            throw new NullPointerException("DocStream can't be null.");
        }

        Document document = null;
        try {
            // The reader closes docStream whether or not parsing succeeds.
            document = new DocumentReader().readDocument(docStream, true);
        }
        catch (ParserConfigurationException e) {
            throw new SchemaValidationException(e);
        }
        catch (SAXException e) {
            throw new SchemaValidationException(e);
        }
        catch (IOException e) {
            throw new SchemaValidationException(e);
        }

        validateDocAgainstSchema(document);
    }

    /**
     * Given a document, will attempt to evaluate it against the schemas configured for the specific
     * version of the upper level SchemaVersionDocValidator to which its locations apply.
     * This method will perform a modest amount of work to prevent certain basic errors before attempting to
     * run through the schema validator to see if the document passes.
     *
     * @param document a document
     * @throws SchemaValidationException if any errors arise during the parsing of the XSD files
     * @throws NullPointerException if any parameters are null
     */
    public void validateDocAgainstSchema(Document document)
            throws SchemaValidationException {
        if(document == null) {
            throw new NullPointerException("Document can't be null.");
        }

        // The schema files are reloaded from the class path on every call.
        Schema schema = loadSchema(getSchemaFileNames());

        // The passed document is changed in place. Elements outside these namespaces stay removed
        // after validation, whatever its outcome.
        Set<String> acceptableNamespaces = new HashSet<String>(getSchemaNamespaceURIs());

        // Elements in namespaces not accepted by this version's schema are removed from the
        // document before it is validated.
        stripUnacceptableNamespaceNodes(document, document.getDocumentElement(), acceptableNamespaces);

        validateDocumentWithSchema(schema, document);
    }

    // Loads the contents of all schema files in the list as a single schema.
    private Schema loadSchema(List<String> schemaFileNameList)
            throws SchemaValidationException {
        // An empty list is rejected the same way as null, with a NullPointerException.
        if((schemaFileNameList == null) || (schemaFileNameList.isEmpty())) {
            throw new NullPointerException("SchemaName can't be null.");
        }

        String schemaLanguage = XMLConstants.W3C_XML_SCHEMA_NS_URI;
        SchemaFactory schemaFactory = SchemaFactory.newInstance(schemaLanguage);
        Schema schema = null;

        List<InputStream> schemaInputList = new ArrayList<InputStream>();
        try {
            List<StreamSource> schemaSourceList = new ArrayList<StreamSource>();
            for(String schemaFileName : schemaFileNameList) {
                InputStream schemaIn;
                // getClass() gives the runtime subclass, so relative names resolve against that
                // subclass's package, not this one.
                schemaIn = getClass().getResourceAsStream(schemaFileName);
                if (schemaIn == null) {
                    throw new SchemaValidationException("Could not load XSD Schema file: '"
                            + schemaFileName + "' using class loader from " + getClass());
                }
                // Every opened stream is tracked so the finally block closes it, even when a later
                // file is missing or schema compilation fails.
                schemaInputList.add(schemaIn);

                // Add it to the source list to use when loading the schemas.
                StreamSource schemaSource = new StreamSource(schemaIn);
                schemaSourceList.add(schemaSource);
            }

            // All files are compiled into one Schema, so a schema can refer to components defined
            // in another file of the list.
            schema = schemaFactory.newSchema(schemaSourceList.toArray(new StreamSource[0]));
        }
        catch (Exception e) {
            // This also wraps the missing-file SchemaValidationException thrown above, so that
            // message appears prefixed here.
            throw new SchemaValidationException("Could not load XSD Schema from sources: "+e.toString(), e);
        }
        finally {
            for (InputStream schemaIn : schemaInputList) {
                try{
                    schemaIn.close();
                }
                catch (IOException e) {
                    throw new SchemaValidationException("Could not close XSD Schema InputStream.", e);
                }
            }
        }
        return schema;
    }

    private void validateDocumentWithSchema(Schema schema, Document document)
            throws SchemaValidationException {
        DOMSource docSource = new DOMSource(document);

        Validator validator = schema.newValidator();
        try {
            validator.validate(docSource);
        }
        catch (SAXException e) {
            throw new SchemaValidationException("Error parsing plugin.xml file: "+e.getMessage(), e);
        }
        catch (IOException e) {
            throw new SchemaValidationException("Error parsing plugin.xml file: "+e.getMessage(), e);
        }
    }

    /**
     * Recursive removal over element nodes. Text, comments and attributes are never visited, so
     * attributes in other namespaces remain. When the root element itself is not accepted, it is
     * removed and the document is left without a root.
     */
    private void stripUnacceptableNamespaceNodes(Document doc, Node node,
                                                Set<String> acceptableNamespaces) {
        if ((Node.DOCUMENT_NODE != node.getNodeType())
                && (Node.ELEMENT_NODE != node.getNodeType())) {
            return;
        }

        // An element with no namespace has a null URI. It is removed unless the accepted list
        // contains null.
        if (acceptableNamespaces.contains(node.getNamespaceURI()) == false) {
            node.getParentNode().removeChild(node);
        }
        else {
            // Walk backwards so that removing a child does not skip its next sibling.
            NodeList childNodeList = node.getChildNodes();
            for(int i = childNodeList.getLength() - 1; i >= 0; i--) {
                Node childNode = childNodeList.item(i);
                stripUnacceptableNamespaceNodes(doc, childNode, acceptableNamespaces);
            }
        }
    }
}
