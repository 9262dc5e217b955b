package com.torrotix.commons.xml;

import org.apache.log4j.Logger;

import java.io.Serializable;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Builder that creates hardened DocumentBuilderFactories.
 */
public class DocumentBuilderFactoryBuilder 
    implements Cloneable, Serializable {

    protected static final long serialVersionUID = 1;
    private static final Logger log = 
        Logger.getLogger(DocumentBuilderFactoryBuilder.class);
    
    /**
     * First method in the builder chain
     * @return a new Builder
     */
    public static DocumentBuilderFactoryBuilder newBuilder() {
        return new DocumentBuilderFactoryBuilder();
    }

    /**
     * Short circuit the builder chain when you just need to harden a factory
     * that you already have, using the default settings.
     * @param factory The factory to harden.
     */
    public static void hardenFactory(DocumentBuilderFactory factory) {
        // Defaults apply: external resources disabled, DOCTYPE allowed, schema validation off.
        DocumentBuilderFactoryBuilder builder = 
            DocumentBuilderFactoryBuilder.newBuilder();
        builder.applyTo(factory);
    }

    boolean disableExternalResources;
    boolean disallowDocTypeDecl;
    boolean enableSchemaValidation;
    
    /**
     * Prevent direct instantiation
     */
    protected DocumentBuilderFactoryBuilder() {
        
        // These defaults match the ones documented on the setters below.
        this.disableExternalResources = true;
        this.disallowDocTypeDecl = false;
        this.enableSchemaValidation = false;
    }
    
    /**
     * 
     * @param allow true to enable external resources
     * @default false
     */
    public DocumentBuilderFactoryBuilder extenalResources(boolean allow) {
        this.disableExternalResources =  !allow;
        return this;
    }
    
    /**
     * 
     * @param allow false to block DOCTYPE declarations in the XML
     * @default true
     */
    public DocumentBuilderFactoryBuilder docTypeDecl(boolean allow) {
        this.disallowDocTypeDecl = !allow;
        return this;
    }
    
    /**
     * 
     * @param enable true to enable XML Schema validation. When this setting is enabled,
     * you must set reasonable limits on the XML parser.
     * @see XMLParserFactoryHardener
     * @default false
     */
    public DocumentBuilderFactoryBuilder schemaValidation(boolean enable) {
        this.enableSchemaValidation = enable;
        return this;
    }
    
    /**
     * 
     * @return A DocumentBuilderFactory configured with the settings
     */
    public DocumentBuilderFactory newDocumentBuilderFactory() {
        DocumentBuilderFactory factory = 
            DocumentBuilderFactory.newInstance();
        // Each call builds and hardens a new factory.
        applyTo(factory);
        return factory;
    }
    
    /**
     * Applies the settings of this Builder to the factory.
     * @param factory The factory to configure.
     */
    public void applyTo(DocumentBuilderFactory factory) {
        
        // Expensive processing, XInclude and validation are always disabled. Only DOCTYPE,
        // external resources and schema support follow the builder's fields.
        XMLParserFactoryHardener hardener = new XMLParserFactoryHardener();
        hardener.setDisableExpensiveProcessing(true);
        hardener.setDisableXIncludeAwareness(true);
        hardener.setDisableValidation(true);
        hardener.setDisableDoctypeDeclarations(this.disallowDocTypeDecl);
        hardener.setDisableExternalResources(this.disableExternalResources);
        // XML Schema support stays disabled unless schema validation was requested.
        hardener.setDisableXmlSchema(!enableSchemaValidation);
        
        // These Xerces feature names are requested only when schema validation is enabled, and are
        // set before harden runs.
        if (enableSchemaValidation) {
            // Turn on the schema validation features on the factory itself.
            XercesUtils.silentSetFeature(factory, 
                "http://apache.org/xml/features/validation/schema", true);
            XercesUtils.silentSetFeature(factory, 
                "http://apache.org/xml/features/validation/schema-full-checking", true);
        }
        
        hardener.harden(factory);
    }
}
