package com.torrotix.air.plugin_command.schema_migration;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;

/**
 * Used to define a schema version's descriptor that will provide plugin.xml document validation as well as any
 * translation operations necessary to adjust O older version of the plugin.xml Document model up to this version. 
 */
public abstract class SchemaVersionDescriptor { 
    /**
     * These links are set by SchemaVersionDescriptorChain.append. A descriptor never appended to a
     * chain has both links null.
     */
    private SchemaVersionDescriptor prev;
    private SchemaVersionDescriptor next;

    // Name-based properties
    /**
     * Return a context dependent version descriptor.  In this specific case it is the plugin.xml schema for the AIR
     * platform itself.
     * @return the schema version of the plugin.xml schema to which this descriptor applies
     */
    public abstract int getVersion();

    /**
     * The schema's top-level namespace URL for this version
     * @return the com.torrotix.air namespace URL
     */
    public abstract String getNamespaceUrl();

    /**
     * The SchemaVersionDocValidator that provides validation rules for the plugin.xml schema for this version of
     * the descriptor
     * @return the SchemaVersionDocValidator for this version schema
     */
    public abstract SchemaVersionDocValidator getDocValidator();
    
    /**
     * A SchemaVersionDocTranslator object that contains the necessary knowledge to take a document from the previous
     * version up to this version.
     */
    public abstract SchemaVersionDocTranslator getDocVersionTranslator();

    // Descriptor-based properties / actions
    protected void setNext(SchemaVersionDescriptor descriptor) {
        this.next = descriptor;
    }

    /**
     * Returns the next descriptor after this one in the chain
     * @return the next descriptor, null if this it not in the chain or this is the latest one
     */
    public SchemaVersionDescriptor getNext() {
        return this.next;
    }

    protected void setPrev(SchemaVersionDescriptor descriptor) {
        this.prev = descriptor;
    }

    /**
     * Returns the previous descriptor to this one if any
     * @return the previous descriptor, null if this it not in the chain or this is the earliest one
     */
    public SchemaVersionDescriptor getPrev() {
        return this.prev;
    }

    /**
     * Given a doc, translates it up the chain to this descriptor's version of plugin.xml schema
     * The provided document is modified in place and multiple translations are done as necessary
     *
     * @param doc the plugin.xml model document to translate (in place)
     * @throws XPathExpressionException if the xpaths on the plugin.xml file are invalid
     * @throws DOMException if the doc model document permeates to an invalid state
     */
    public void translateDoc(Document doc)
            throws XPathExpressionException, DOMException, SchemaValidationException {

        // Get the version of the document and check to see if we are at the current version
        String docNamespaceUrl = doc.getDocumentElement().getAttribute("xmlns");

        if (docNamespaceUrl == null) {
            throw new NullPointerException("Document is missing a namespace");
        }

        // The document version is determined by its namespace
        if (!docNamespaceUrl.equals(getNamespaceUrl())) {
            // The recursion reached the oldest descriptor without any namespace matching, so the
            // document matches no version in the chain.
            if (this.prev == null) {
                throw new IllegalArgumentException("Document namespace '" + docNamespaceUrl
                    + "' does not match the only schema version namespace '" + getNamespaceUrl() + "'.");
            }

            // Translate to this version by going to the previous and translating it up to this.
            this.prev.translateDoc(doc);
            // The recursion descends until a version matches the document, then each level applies
            // its own translator on the way back. Translators therefore run oldest first. Example:
            // for a document at version 1 and a call on version 3, the version 2 translator runs,
            // then the version 3 translator.
            getDocVersionTranslator().transform(doc);
        }
    }
}
