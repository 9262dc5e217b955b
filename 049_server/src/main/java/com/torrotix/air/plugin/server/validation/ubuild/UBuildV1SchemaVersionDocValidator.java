/*
 * Validates version 1 plugin documents. A stream is checked by running it through the full
 * UBuildXmlParser, so any parse or content-handler error counts as a failure. A DOM document is
 * first serialized to XML text and then handed to the inherited String overload. The schema
 * namespaces and schema file names are reported as two lists in matching order.
 */
package com.torrotix.air.plugin.server.validation.ubuild;

import com.torrotix.air.plugin.server.xml.ubuild.UBuildXmlParser;
import com.torrotix.air.plugin_command.schema_migration.SchemaValidationException;
import com.torrotix.air.plugin_command.schema_migration.SchemaVersionDocValidator;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class UBuildV1SchemaVersionDocValidator extends SchemaVersionDocValidator {
    public static final String SCHEMA_FILE =
            "plugin_server_v1.xsd";

    public static final String SCHEMA_EXT_FILE =
    "plugin_server_ext_v1.xsd";

    
    public static final String SCHEMA_NAMESPACE =
            "http://www.torrotix.com/PluginXMLSchema_v1";

    public static final String SCHEMA_EXT_NAMESPACE =
    "http://www.torrotix.com/PluginServerXMLSchema_v1";
    
    /**
     * The stream is consumed by the parse, so a caller cannot read it again afterwards.
     */
    public void validateDocAgainstSchema(InputStream docStream) throws SchemaValidationException {
        if (docStream == null) {
            throw new NullPointerException("DocStream can't be null.");
        }
        
        UBuildXmlParser parser = new UBuildXmlParser();

        try {
            parser.parse(docStream);
        }
        catch (Exception e) {
            // Every exception from the parser, including a SAXException from the content handler's
            // own checks, becomes a SchemaValidationException carrying the original message and
            // cause.
            throw new SchemaValidationException(e.getMessage(), e);
        }
    }
    
    public void validateDocAgainstSchema(Document document) throws SchemaValidationException {
        // A transformer created with no stylesheet copies the DOM unchanged, so this step only
        // turns the tree into text.
        TransformerFactory transfac = TransformerFactory.newInstance();
        Transformer trans;
        
        try {
            trans = transfac.newTransformer();
        }
        catch (TransformerConfigurationException e1) {
            throw new SchemaValidationException(e1);
        }
        
        StringWriter sw = new StringWriter();
        StreamResult result = new StreamResult(sw);
        DOMSource source = new DOMSource(document);
        
        try {
            trans.transform(source, result);
        }
        catch (TransformerException e) {
            throw new SchemaValidationException(e);
        }
        String xmlString = sw.toString();
        // The serialized text goes to the String overload, which this class does not define.
        validateDocAgainstSchema(xmlString);
    }

    /**
     * The extension namespace comes first and the base namespace second, the same order as
     * getSchemaFileNames, so entry i in each list refers to the same schema.
     */
    protected List<String> getSchemaNamespaceURIs() {
        List<String> schemaFileNameList = new ArrayList<String>();
        schemaFileNameList.add(SCHEMA_EXT_NAMESPACE);
        schemaFileNameList.add(SCHEMA_NAMESPACE);
        return schemaFileNameList;
    }

    protected List<String> getSchemaFileNames() {
        
        List<String> schemaFileNameList = new ArrayList<String>();
        schemaFileNameList.add(SCHEMA_EXT_FILE);
        schemaFileNameList.add(SCHEMA_FILE);
        return schemaFileNameList;
    }

    public void validateDocBeyondSchema(String docText) throws SchemaValidationException {
    }
}
