package com.torrotix.commons.xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Utility methods for working with Apache Xerces XML parser.
 *
 */
public final class XercesUtils {

    private static final Logger log = Logger.getLogger(XercesUtils.class);

    /**
     * Feature for disabling loading external general entities.
     * @see #silentSetFeature(DocumentBuilderFactory, String, boolean)
     */
    public static final String EXTERNAL_GENERAL_ENTITIES_FEATURE =
        "http://xml.org/sax/features/external-general-entities";

    /**
     * Feature for disabling loading external parameter entities.
     * @see #silentSetFeature(DocumentBuilderFactory, String, boolean)
     */
    public static final String EXTERNAL_PARAMETER_ENTITIES_FEATURE =
        "http://xml.org/sax/features/external-parameter-entities";

    /**
     * Feature for disabling DOCTYPE declarations.
     * @see #silentSetFeature(DocumentBuilderFactory, String, boolean)
     */
    public static final String DISALLOW_DOCTYPE_DECL_FEATURE =
        "http://apache.org/xml/features/disallow-doctype-decl";

    /**
     * Feature for disabling loading external DTDs.
     * @see #silentSetFeature(DocumentBuilderFactory, String, boolean)
     */
    public static final String LOAD_EXTERNAL_DTD_FEATURE =
        "http://apache.org/xml/features/nonvalidating/load-external-dtd";

    /**
     * Feature for disabling loading DTD grammar.
     * @see #silentSetFeature(DocumentBuilderFactory, String, boolean)
     */
    public static final String LOAD_DTD_GRAMMAR_FEATURE =
        "http://apache.org/xml/features/nonvalidating/load-dtd-grammar";

    /**
     * Feature for disabling {@code xinclude} processing.
     * @see #silentSetFeature(DocumentBuilderFactory, String, boolean)
     */
    public static final String XINCLUDE_FEATURE =
        "http://apache.org/xml/features/xinclude";

    /**
     * Feature for enabling validation of document.
     * @see #silentSetFeature(DocumentBuilderFactory, String, boolean)
     */
    public static final String VALIDATING_FEATURE =
            "http://xml.org/sax/features/validation";

    /**
     * Feature for qualified namespaces.
     * @see #silentSetFeature(DocumentBuilderFactory, String, boolean)
     */
    public static final String NAMESPACE_FEATURE =
            "http://xml.org/sax/features/namespaces";

    /**
     * Feature for qualified namespace prefixes.
     * @see #silentSetFeature(DocumentBuilderFactory, String, boolean)
     */
    public static final String NAMESPACE_PREFIX_FEATURE =
            "http://xml.org/sax/features/namespace-prefixes";

    /**
     * Feature for schema based validation.
     * @see #silentSetFeature(DocumentBuilderFactory, String, boolean)
     */
    public static final String SCHEMA_VALIDATION_FEATURE =
            "http://apache.org/xml/features/validation/schema";

    /**
     * Feature for additional schema constraint checking.
     * @see #silentSetFeature(DocumentBuilderFactory, String, boolean)
     */
    public static final String SCHEMA_FULL_VALIDATION_FEATURE =
            "http://apache.org/xml/features/validation/schema-full-checking";

    /**
     * Property for providing the default options for our security manager.
     * @see DocumentBuilderFactory#getAttribute(String)
     */
    public static final String SECURITY_MANAGER_PARSER_PROPERTY =
        "http://apache.org/xml/properties/security-manager";

    /**
     * Static helpers only; no instances.
     */
    private XercesUtils() {
    }

    /**
     * Wraps {@link DocumentBuilderFactory#setFeature(String, boolean)}, catching the
     * parser configuration exception, and logging a debug message if
     * the feature is not supported.
     *
     * @param factory the document builder factory
     * @param feature the feature name
     * @param value the new feature value
     */
    public static void silentSetFeature(DocumentBuilderFactory factory, String feature, boolean value) {
        // A feature the parser does not support is only logged at debug level. Callers cannot tell
        // from this method whether the feature took effect and must query the factory if that
        // matters.
        try {
            factory.setFeature(feature, value);
        }
        catch (ParserConfigurationException e) {
            log.debug("Ignoring unsupported feature " + feature);
        }
    }

    /**
     * Constructs an entity resolver to resolve nothing by default,
     * and whitelist the provided systemIds so they can be used.
     *
     * @param systemIdWhitelist the systemIds to whitelist
     * @return an entity resolver suitable to resolve the allowed systemIds,
     *  or nothing.
     */
    public static EntityResolver whitelistSafeResolver(String... systemIdWhitelist) {
        // Ids are matched exactly and case-sensitively, and the resolver starts in strict mode.
        return new WhitelistSafeEntityResolver(Arrays.asList(systemIdWhitelist));
    }


    /**
     * Entity resolver to resolve only allowed system ids
     */
    public static class WhitelistSafeEntityResolver implements EntityResolver, Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Copied at construction, so later changes to the caller's collection do not widen the
         * whitelist.
         */
        Set<String> allowedSystemIds;
        /**
         * Strict by default: unlisted ids throw instead of getting a stub.
         */
        boolean strict = true;

        WhitelistSafeEntityResolver(Collection<String> allowedSystemIds) {
            this.allowedSystemIds = new HashSet<String>(allowedSystemIds);
        }

        public void setStrict(boolean strict) {
            this.strict = strict;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
            // A null id, any id starting with "urn:" in any case, and whitelisted ids all reach
            // the null return, which leaves resolution to the parser's default handling.
            if ((systemId != null) && !startsWithIgnoreCase(systemId, "urn:") && !allowedSystemIds.contains(systemId)) {
                if (strict) {
                    // Rejection is signalled with an unchecked IllegalArgumentException rather
                    // than the declared SAXException.
                    throw new IllegalArgumentException("Attempt to load restricted system entity [" + publicId + ", " + systemId + "]");
                }
                else {
                    // Non-strict mode swaps the entity for a local stub, so parsing continues
                    // without reading the named resource.
                    return dummySource(systemId);
                }
            }
            return null;
        }

        /**
         * Case-insensitive prefix test. A prefix longer than the string gives false, not an error.
         */
        boolean startsWithIgnoreCase(String thisString, String prefix) {
            return (thisString.length() >= prefix.length() &&
                thisString.regionMatches(true, 0, prefix, 0, prefix.length()));
        }

        boolean endsWithIgnoreCase(String thisString, String suffix) {
            return (thisString.length() >= suffix.length() &&
                    thisString.regionMatches(true,
                        thisString.length() - suffix.length(), suffix, 0, suffix.length()));
        }

        /**
         * Returns a dummy source for the systemId.
         *
         * @param systemId the system id to handle specially
         * @return the dummy source
         * @throws UnsupportedEncodingException if UTF-8 encoding is unsupported
         */
        InputSource dummySource(String systemId) throws UnsupportedEncodingException {
            String stubContent = "<?xml version='1.0' encoding='UTF-8'?>";
            // For ids ending in .xsd, in any case, an empty schema element is appended so the stub
            // has a schema root. Other ids get only the XML declaration, with no root element.
            if (endsWithIgnoreCase(systemId, ".xsd")) { // Locale-insensitive ok
                stubContent += "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'></xs:schema>";
            }
            // The bytes are UTF-8 to match the encoding named in the declaration.
            return new InputSource(new ByteArrayInputStream(stubContent.getBytes("UTF-8")));
        }
    }
}
