/*
 * Holds six switches, all on by default except the DOCTYPE one, and applies them to a DOM or SAX
 * parser factory. Each switch maps to one or more parser features, attributes or factory setters.
 * In the SAX path and for DOM attributes, a setting the implementation rejects is logged at debug
 * level and skipped, so the remaining settings still run. Only the DOM path sets the JAXP
 * external-access attributes. A factory must be hardened before parsers are made from it, since
 * the settings apply to parsers created afterwards.
 */
package com.torrotix.commons.xml;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * Hardens DOM and SAX parser factories against external entities (XXE), entity expansion,
 * XInclude and validation. By default everything but DOCTYPE declarations is disabled.
 */
public class XMLParserFactoryHardener {

    private static final Logger log = Logger.getLogger(XMLParserFactoryHardener.class);

    /**
     * Off by default, so documents with a DOCTYPE still parse unless this is turned on.
     */
    private boolean disableDoctypeDeclarations = false;
    private boolean disableExpensiveProcessing = true;
    private boolean disableExternalResources = true;
    private boolean disableValidation = true;
    private boolean disableXIncludeAwareness = true;
    private boolean disableXmlSchema = true;

    public void setDisableDoctypeDeclarations(boolean disable) {
        this.disableDoctypeDeclarations = disable;
    }

    public void setDisableExpensiveProcessing(boolean disable) {
        this.disableExpensiveProcessing = disable;
    }

    public void setDisableExternalResources(boolean disable) {
        this.disableExternalResources = disable;
    }

    public void setDisableValidation(boolean disable) {
        this.disableValidation = disable;
    }

    public void setDisableXIncludeAwareness(boolean disable) {
        this.disableXIncludeAwareness = disable;
    }

    public void setDisableXmlSchema(boolean disable) {
        this.disableXmlSchema = disable;
    }

    /**
     * @return a new DocumentBuilderFactory hardened with these settings
     */
    public DocumentBuilderFactory newDocumentBuilderFactory() {
        // newInstance chooses the JAXP implementation available at run time, which decides which
        // of the features below take effect.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        harden(factory);
        return factory;
    }

    public void harden(DocumentBuilderFactory factory) {
        if (disableExpensiveProcessing) {
            // entity expansion and size limits
            XercesUtils.silentSetFeature(factory, XMLConstants.FEATURE_SECURE_PROCESSING, true);
        }
        if (disableDoctypeDeclarations) {
            XercesUtils.silentSetFeature(factory, XercesUtils.DISALLOW_DOCTYPE_DECL_FEATURE, true);
        }
        if (disableExternalResources) {
            // The entity features and the JAXP access attributes are both set, because an
            // implementation may honour one kind and not the other.
            XercesUtils.silentSetFeature(factory, XercesUtils.EXTERNAL_GENERAL_ENTITIES_FEATURE, false);
            XercesUtils.silentSetFeature(factory, XercesUtils.EXTERNAL_PARAMETER_ENTITIES_FEATURE, false);
            XercesUtils.silentSetFeature(factory, XercesUtils.LOAD_EXTERNAL_DTD_FEATURE, false);
            setAttribute(factory, XMLConstants.ACCESS_EXTERNAL_DTD, "");
            setAttribute(factory, XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        }
        else {
            // secure processing restricts external access: allow it again
            setAttribute(factory, XMLConstants.ACCESS_EXTERNAL_DTD, "all");
            setAttribute(factory, XMLConstants.ACCESS_EXTERNAL_SCHEMA, "all");
        }
        if (disableValidation) {
            // Setting false explicitly overrides a true that was set earlier on the same factory.
            factory.setValidating(false);
        }
        if (disableXIncludeAwareness) {
            // Both the factory setter and the feature are cleared, so XInclude stays off whichever
            // one the implementation reads.
            factory.setXIncludeAware(false);
            XercesUtils.silentSetFeature(factory, XercesUtils.XINCLUDE_FEATURE, false);
        }
        if (disableXmlSchema) {
            // Turns off both schema validation and full schema checking.
            XercesUtils.silentSetFeature(factory, XercesUtils.SCHEMA_VALIDATION_FEATURE, false);
            XercesUtils.silentSetFeature(factory, XercesUtils.SCHEMA_FULL_VALIDATION_FEATURE, false);
        }
    }

    /**
     * Uses the same switches as the DOM overload but omits the external-access attributes, because
     * SAXParserFactory has no setAttribute.
     */
    public void harden(SAXParserFactory factory) {
        if (disableExpensiveProcessing) {
            silentSetFeature(factory, XMLConstants.FEATURE_SECURE_PROCESSING, true);
        }
        if (disableDoctypeDeclarations) {
            silentSetFeature(factory, XercesUtils.DISALLOW_DOCTYPE_DECL_FEATURE, true);
        }
        if (disableExternalResources) {
            silentSetFeature(factory, XercesUtils.EXTERNAL_GENERAL_ENTITIES_FEATURE, false);
            silentSetFeature(factory, XercesUtils.EXTERNAL_PARAMETER_ENTITIES_FEATURE, false);
            silentSetFeature(factory, XercesUtils.LOAD_EXTERNAL_DTD_FEATURE, false);
        }
        if (disableValidation) {
            factory.setValidating(false);
        }
        if (disableXIncludeAwareness) {
            factory.setXIncludeAware(false);
            silentSetFeature(factory, XercesUtils.XINCLUDE_FEATURE, false);
        }
        if (disableXmlSchema) {
            silentSetFeature(factory, XercesUtils.SCHEMA_VALIDATION_FEATURE, false);
            silentSetFeature(factory, XercesUtils.SCHEMA_FULL_VALIDATION_FEATURE, false);
        }
    }

    private static void silentSetFeature(SAXParserFactory factory, String feature, boolean value) {
        try {
            // Unrecognised and unsupported features both land in the catch. The factory keeps its
            // previous value for that feature, and hardening continues.
            factory.setFeature(feature, value);
        }
        catch (ParserConfigurationException | SAXException e) {
            log.debug("Ignoring unsupported feature " + feature);
        }
    }

    private static void setAttribute(DocumentBuilderFactory factory, String name, String value) {
        try {
            // DocumentBuilderFactory reports an unknown attribute with IllegalArgumentException;
            // it is logged and the remaining settings in harden still apply.
            factory.setAttribute(name, value);
        }
        catch (IllegalArgumentException e) {
            log.debug("Ignoring unsupported attribute " + name);
        }
    }
}
