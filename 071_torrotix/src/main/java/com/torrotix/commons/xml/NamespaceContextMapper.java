/*
 * Answers namespace lookups from a copy of the prefix map given at construction. getNamespaceURI
 * uses the map first, then the fixed xml and xmlns bindings, then the empty namespace URI.
 * getPrefixes scans the map for every prefix bound to a URI, and getPrefix takes the first of
 * them.
 */
package com.torrotix.commons.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * NamespaceContext over a map of prefixes to namespace uris.
 * The empty string as prefix names the default namespace.
 */
public class NamespaceContextMapper implements NamespaceContext {

    private final Map<String, String> prefix2uri;

    public NamespaceContextMapper(Map<String, String> namespaceMap) {
        // Copied, so later changes to the caller's map are not seen.
        this.prefix2uri = new HashMap<String, String>(namespaceMap);
    }

    @Override
    public String getNamespaceURI(String prefix) {
        if (prefix == null) {
            throw new IllegalArgumentException("prefix is null");
        }
        String result = prefix2uri.get(prefix);
        if (result == null) {
            // The map is consulted first, so a map that binds xml or xmlns overrides the standard
            // URI.
            if (XMLConstants.XML_NS_PREFIX.equals(prefix)) {
                result = XMLConstants.XML_NS_URI;
            }
            else if (XMLConstants.XMLNS_ATTRIBUTE.equals(prefix)) {
                result = XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
            }
            else {
                // An unbound prefix gives XMLConstants.NULL_NS_URI rather than null.
                result = XMLConstants.NULL_NS_URI;
            }
        }
        return result;
    }

    @Override
    public String getPrefix(String namespaceURI) {
        Iterator<String> prefixes = getPrefixes(namespaceURI);
        // When several prefixes share a URI, which one comes first follows HashMap iteration
        // order. The xml and xmlns defaults are never returned by this reverse lookup.
        return prefixes.hasNext() ? prefixes.next() : null;
    }

    @Override
    public Iterator<String> getPrefixes(String namespaceURI) {
        if (namespaceURI == null) {
            throw new IllegalArgumentException("namespaceURI is null");
        }
        List<String> result = new ArrayList<String>();
        for (Map.Entry<String, String> entry : prefix2uri.entrySet()) {
            if (namespaceURI.equals(entry.getValue())) {
                result.add(entry.getKey());
            }
        }
        // Collected into a new list, so callers iterating it never touch the map.
        return result.iterator();
    }
}
