/*
 * Validates plugin server documents for schema version 1. A stream is checked by running it
 * through the UD server plugin XML parser, with any parse failure rethrown as a
 * SchemaValidationException. A DOM document is first serialized to text and then validated as a
 * string. Two namespaces and two schema files are reported, extension first in both lists.
 */
package com.torrotix.air.plugin.ant.external.com.torrotix.air.plugin.server.validation;

import com.torrotix.air.plugin.ant.external.com.torrotix.air.plugin.server.xml.UDServerPluginXmlParser;
import com.torrotix.air.plugin.ant.external.com.torrotix.air.plugin_command.schema_migration.SchemaValidationException;
import com.torrotix.air.plugin.ant.external.com.torrotix.air.plugin_command.schema_migration.SchemaVersionDocValidator;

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

public class UDV1PluginServerSchemaVersionDocValidator
extends SchemaVersionDocValidator {
    //=========================================================================
    // Static Data
    //-------------------------------------------------------------------------
    public static final String SCHEMA_FILE = "plugin_server_v1.xsd";
    public static final String SCHEMA_EXT_FILE = "plugin_server_ext_v1.xsd";
    public static final String SCHEMA_NAMESPACE = "http://www.torrotix.com/PluginXMLSchema_v1";
    public static final String SCHEMA_EXT_NAMESPACE = "http://www.torrotix.com/PluginServerXMLSchema_v1";
    
    
    //=========================================================================
    // Methods
    //-------------------------------------------------------------------------
    public UDV1PluginServerSchemaVersionDocValidator() {
        super();
    }


    @Override
    public void validateDocAgainstSchema(InputStream docStream)
            throws SchemaValidationException {
        // The null check sits outside the try, so a null stream raises NullPointerException rather
        // than a SchemaValidationException.
        if (docStream == null) {
            throw new NullPointerException("DocStream can't be null.");
        }
        UDServerPluginXmlParser parsre = new UDServerPluginXmlParser();
        try {
            parsre.parse(docStream);
        }
        catch (Exception e) {
            throw new SchemaValidationException(e.getMessage(), e);
        }

    }


    @Override
    public void validateDocAgainstSchema(Document document)
            throws SchemaValidationException {
        // Serialize the document to text and validate that
        TransformerFactory transfac = TransformerFactory.newInstance();
        Transformer trans;
        try {
            // A transformer made without a stylesheet is an identity transform, so the DOM is
            // copied to text unchanged.
            trans = transfac.newTransformer();
        } 
        catch (TransformerConfigurationException e1) {
            // A factory that cannot build a transformer is reported as a validation failure rather
            // than a configuration error.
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
        // xmlString is a String, so this call goes to the string overload of
        // validateDocAgainstSchema, not back to this method.
        validateDocAgainstSchema(xmlString);
    }


    public void validateDocBeyondSchema(String docText)
            throws SchemaValidationException {
    }


    @Override
    protected List<String> getSchemaNamespaceURIs() {
        List<String> schemaFileNameList = new ArrayList<String>();
        // The extension namespace is added before the base one, in the same order as the files in
        // getSchemaFileNames, so both lists line up by position.
        schemaFileNameList.add(SCHEMA_EXT_NAMESPACE);
        schemaFileNameList.add(SCHEMA_NAMESPACE);
        return schemaFileNameList;
    }

    @Override
    protected List<String> getSchemaFileNames() {
        List<String> schemaFileNameList = new ArrayList<String>();
        schemaFileNameList.add(SCHEMA_EXT_FILE);
        schemaFileNameList.add(SCHEMA_FILE);
        return schemaFileNameList;
    }
}
