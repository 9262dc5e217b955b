/*
 * Validates plugin server XML documents for schema version 1, which spans two namespaces: a base
 * plugin schema and a server extension schema. A stream is checked by running it through
 * URServerPluginXmlParser, and any parse failure becomes a SchemaValidationException. A DOM
 * Document is first serialized to text with a Transformer and then passed to the String overload.
 * The two protected list methods supply the namespace URIs and the schema file names in matching
 * order.
 */
package com.torrotix.air.plugin.server.validation;

import com.torrotix.air.plugin.server.xml.URServerPluginXmlParser;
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

public class URV1PluginServerSchemaVersionDocValidator 
    extends SchemaVersionDocValidator {

    public static final String SCHEMA_FILE = "plugin_server_v1.xsd";
    public static final String SCHEMA_EXT_FILE = "plugin_server_ext_v1.xsd";
    
    public static final String SCHEMA_NAMESPACE = 
        "http://www.torrotix.com/PluginXMLSchema_v1";
    public static final String SCHEMA_EXT_NAMESPACE = 
        "http://www.torrotix.com/PluginServerXMLSchema_v1";
    
    @Override
    public void validateDocAgainstSchema(InputStream docStream)
            throws SchemaValidationException {
        // A null stream is rejected with NullPointerException rather than
        // SchemaValidationException, so callers that catch only the latter will not see it.
        if (docStream == null) {
            throw new NullPointerException("DocStream can't be null."); 
        }
        
        URServerPluginXmlParser parsre = new URServerPluginXmlParser();
        try {
            parsre.parse(docStream);
        }
        catch (Exception e) {
            // Every exception from parsing, checked or unchecked, is wrapped, keeping the original
            // message and cause.
            throw new SchemaValidationException(e.getMessage(), e);
        }
    }
    
    @Override
    public void validateDocAgainstSchema(Document document) 
        throws SchemaValidationException {

        Transformer trans = null;
        TransformerFactory transfac = TransformerFactory.newInstance();
        
        try {
            // A transformer made with no stylesheet performs the identity transform, copying the
            // DOM to text without changing its content.
            trans = transfac.newTransformer();
        } 
        catch (TransformerConfigurationException e1) {
            throw new SchemaValidationException(e1);
        }

        StringWriter sw = new  StringWriter();
        StreamResult result = new  StreamResult(sw);
        DOMSource source = new  DOMSource(document);
        try {
            trans.transform(source, result);
        } 
        catch (TransformerException e) {
            throw new SchemaValidationException(e);
        }
            
        String xmlString = sw.toString();
        validateDocAgainstSchema(xmlString);
    }

    @Override
    protected List<String> getSchemaNamespaceURIs() {
        List<String> schemaFileNameList = new ArrayList<String>();
        // The extension namespace comes first and the base namespace second; getSchemaFileNames
        // uses the same order, so each URI sits at the same index as its .xsd file.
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

    public void validateDocBeyondSchema(String docText) throws SchemaValidationException {
    }
}
