package com.torrotix.air.plugin_command.schema_migration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * A Stateless plugin.xml file validator/transformer that will take a plugin.xml file and walk the document upward
 * through all known versions to ensure that the doc is valid against the latest version.
 * Each version may have 0-N translations that are required to accommodate changes in names of elements as well as
 * structural modifications to elements, etc.
 */
public class SchemaDocValidator {
    /**
     * The chain must hold at least one descriptor. getLastDescriptor throws NoSuchElementException
     * on an empty chain.
     */
    private SchemaVersionDescriptorChain chain;

    public SchemaDocValidator(SchemaVersionDescriptorChain chain) {
        this.chain = chain;
    }

    /**
     * The main method for this class, after all the odd grammar handling infrastructure, this is where the
     * real work is actually done.
     *
     * @param docFile input file to validate and transform in memory such that it IS valid against the latest schema.
     * Nothing is written to the file after validating/transforming - it is all in memory.
     *
     * @return the in memory instance of the Document model of the plugin.xml file after its been transformed 
     * @throws IOException if the docFile cannot be read
     * @throws SchemaValidationException if it does not validate against the current plugin.xml schema
     * @throws XPathExpressionException if the xpaths on the plugin.xml file are invalid
     * @throws DOMException if the input stream is not a plugin.xml document 
     */
    public Document validateAndTransform(File docFile)
            throws IOException, SchemaValidationException, XPathExpressionException, DOMException {
        Document result = null;

        InputStream stream = null;
        try {
            stream = new FileInputStream(docFile);
            result = validateAndTransform(stream);
        }
        finally {
            // Any error from close is ignored, so it cannot replace the returned document or the
            // exception raised while processing.
            try {
                stream.close();
            }
            catch (Exception ignore) { }
        }

        return result;
    }

    /**
     * This method will do validation and transformation for the specified plugin.xml model document, using the passed
     * input stream to access the document. The stream is closed afterwards.
     * The retured Document represents a valid Document model against the latest schema.
     *
     * @param docFileIn the stream to read the document from
     * @return the Document model
     *
     * @throws IOException if the docFile cannot be read
     * @throws SchemaValidationException if it does not validate against the current plugin.xml schema
     * @throws XPathExpressionException if the xpaths on the plugin.xml file are invalid
     * @throws DOMException if the input stream is not a plugin.xml document 
    */
    public Document validateAndTransform(InputStream docFileIn)
        throws IOException, SchemaValidationException, XPathExpressionException, DOMException {
        Document doc = null;

        try {
            // Namespace-aware parsing is needed because both translation and namespace stripping
            // compare node namespace URIs.
            doc = new DocumentReader().readDocument(docFileIn, true);
        }
        catch (ParserConfigurationException e) {
            throw new SchemaValidationException(e);
        }
        catch (SAXException e) {
            throw new SchemaValidationException(e);
        }
        finally {
            // The reader has already closed the stream. Parse errors surface here as
            // SchemaValidationException, and the stream is still closed.
            docFileIn.close();
        }

        // Translating must come first. Schema validation removes elements outside the latest
        // version's namespaces, so an untranslated document would lose content instead of being
        // checked.
        SchemaVersionDescriptor latestDescriptor = chain.getLastDescriptor();
        // Translate the document up to the latest version before validating it.
        latestDescriptor.translateDoc(doc);

        SchemaVersionDocValidator latestDocValidator = latestDescriptor.getDocValidator();

        // Validate against the latest (all translated up to this point!)
        latestDocValidator.validateDocAgainstSchema(doc);

        // Validate beyond what is in the schema doc if necessary.
        latestDocValidator.validateDocBeyondSchema(doc);

        return doc;
    }
}
