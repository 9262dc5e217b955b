/*
 * Checks plugin server descriptor documents against the version 1 schema. A stream is checked by
 * running it through UDServerPluginXmlParser, and any failure is rethrown as
 * SchemaValidationException. A DOM Document is first written out as XML text and then passed to
 * the String overload of validateDocAgainstSchema. Two schemas are named, an extension schema and
 * the core schema, and nothing is checked beyond them.
 */
package com.torrotix.air.plugin.server.validation;

import com.torrotix.air.plugin.server.xml.UDServerPluginXmlParser;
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

public class UDV1PluginServerSchemaVersionDocValidator extends SchemaVersionDocValidator {
    public static final String SCHEMA_FILE = "plugin_server_v1.xsd"; //$NON-NLS-1$
    public static final String SCHEMA_EXT_FILE = "plugin_server_ext_v1.xsd"; //$NON-NLS-1$
    public static final String SCHEMA_NAMESPACE = "http://www.torrotix.com/PluginXMLSchema_v1"; //$NON-NLS-1$
    public static final String SCHEMA_EXT_NAMESPACE = "http://www.torrotix.com/PluginServerXMLSchema_v1"; //$NON-NLS-1$

    @Override
    public void validateDocAgainstSchema(InputStream docStream) throws SchemaValidationException {
        // A null stream fails at once with NullPointerException rather than
        // SchemaValidationException, so a caller that catches only the latter will not handle it.
        if (docStream == null) {
            throw new NullPointerException("DocStream can't be null.");
        }

        UDServerPluginXmlParser parsre = new UDServerPluginXmlParser();

        // The catch covers Exception, so both checked and runtime failures from the parser reach
        // the caller as one SchemaValidationException that keeps the parser's message and cause.
        try {
            parsre.parse(docStream);
        } catch (Exception e) {
            // wrap exception
            throw new SchemaValidationException(e.getMessage(), e);
        }
    }


    @Override
    public void validateDocAgainstSchema(Document document) throws SchemaValidationException {
        // need to convert the doc to a string so we can use it as a stream
        TransformerFactory transfac = TransformerFactory.newInstance();
        Transformer trans;

        try {
            // Calling newTransformer with no stylesheet gives an identity transform, which copies
            // the DOM out unchanged as XML text.
            trans = transfac.newTransformer();
        } catch (TransformerConfigurationException e1) {
            throw new SchemaValidationException(e1);
        }

        StringWriter sw = new StringWriter();
        StreamResult result = new StreamResult(sw);
        DOMSource source = new DOMSource(document);
        try {
            // A failure during serialization is wrapped in the same way as a failure to build the
            // transformer above.
            trans.transform(source, result);
        } catch (TransformerException e) {
            throw new SchemaValidationException(e);
        }
        String xmlString = sw.toString();

        // Passes the serialized text to the String overload of this method, which does the actual
        // check.
        validateDocAgainstSchema(xmlString);
    }

    /**
     * No validation is done past the schema.
     */
    public void validateDocBeyondSchema(String docText) throws SchemaValidationException {
        // do nothing
    }

    @Override
    protected List<String> getSchemaNamespaceURIs() {
        // The extension namespace comes first and the core namespace second, the same order as
        // getSchemaFileNames, so each index pairs a namespace with its own schema file.
        List<String> schemaFileNameList = new ArrayList<>();
        schemaFileNameList.add(SCHEMA_EXT_NAMESPACE);
        schemaFileNameList.add(SCHEMA_NAMESPACE);
        return schemaFileNameList;
    }

    @Override
    protected List<String> getSchemaFileNames() {
        List<String> schemaFileNameList = new ArrayList<>();
        schemaFileNameList.add(SCHEMA_EXT_FILE);
        schemaFileNameList.add(SCHEMA_FILE);
        return schemaFileNameList;
    }
}
