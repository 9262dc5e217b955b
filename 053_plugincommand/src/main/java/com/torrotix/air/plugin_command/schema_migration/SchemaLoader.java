/*
 * Collects XML Schema documents keyed by their target namespace and compiles them into
 * javax.xml.validation Schema objects on request. Each addPart variant reads bytes from a stream,
 * file, URL, URI string or classpath resource and hands them to addPart. addPart uses getNs to
 * parse only the root element and stores the bytes under its targetNamespace. getSchema compiles
 * the stored bytes for one namespace, and during compilation the resource resolver set up in the
 * constructor answers schema imports from the same map. So every part a schema imports should be
 * added before getSchema is called for it.
 */
package com.torrotix.air.plugin_command.schema_migration;

import com.torrotix.commons.util.IO;
import com.torrotix.commons.xml.XMLParserFactoryHardener;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SchemaLoader {
    private SAXParser parser;
    private SchemaFactory schemaFactory;
    /**
     * Holds raw bytes so a part can be compiled or served to the resolver any number of times;
     * adding a second part with the same target namespace replaces the first.
     */
    private Map<String, byte[]> ns2schema = new HashMap<String, byte[]>();
    // Sentinel thrown to stop parsing once the schema's target namespace has been read
    private RuntimeException targetNamespaceFound = new RuntimeException() {
        private static final long serialVersionUID = 1L;
        // The same instance is thrown for every part, so setting a cause is ignored here; the
        // inherited version would record a cause once and throw IllegalStateException on any later
        // call.
        @Override
        public Throwable initCause(Throwable cause) {
            return this;
        }
    };

    public SchemaLoader() {
        try {
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            new XMLParserFactoryHardener().harden(parserFactory);
            // Needed so startElement in getNs receives the namespace URI and local name; without
            // it the schema-root check there would not match.
            parserFactory.setNamespaceAware(true);
            this.parser = parserFactory.newSAXParser();
            this.schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            // Resolve schema imports from the parts registered by namespace
            this.schemaFactory.setResourceResolver(new LSResourceResolver() {
                public LSInput resolveResource(String type, String namespaceURI, String publicId,
                        String systemId, String baseURI) {
                    // Only requests for XML Schema documents are answered from the map; other
                    // resource types get null, which leaves resolution to the factory's default
                    // handling.
                    if (XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(type)) {
                        return new LSInput() {
                            // Apart from the byte stream, every getter returns null or false and
                            // every setter is ignored, so the registered bytes are the only
                            // content this input supplies.
                            @Override
                            public void setSystemId(String systemId) {}
                            @Override
                            public void setStringData(String stringData) {}
                            @Override
                            public void setPublicId(String publicId) {}
                            @Override
                            public void setEncoding(String encoding) {}
                            @Override
                            public void setCharacterStream(Reader characterStream) {}
                            @Override
                            public void setCertifiedText(boolean certifiedText) {}
                            @Override
                            public void setByteStream(InputStream byteStream) {}
                            @Override
                            public void setBaseURI(String baseURI) {}
                            @Override
                            public String getSystemId() {
                                return null;
                            }
                            @Override
                            public String getStringData() {
                                return null;
                            }
                            @Override
                            public String getPublicId() {
                                return null;
                            }
                            @Override
                            public String getEncoding() {
                                return null;
                            }
                            @Override
                            public Reader getCharacterStream() {
                                return null;
                            }
                            @Override
                            public boolean getCertifiedText() {
                                return false;
                            }
                            @Override
                            public InputStream getByteStream() {
                                // The lookup happens when the import is resolved, so parts added
                                // after construction are found; a namespace with no registered
                                // part yields null and no bytes.
                                byte[] schema = ns2schema.get(namespaceURI);
                                if (schema != null) {
                                    return new ByteArrayInputStream(schema);
                                }
                                return null;
                            }
                            @Override
                            public String getBaseURI() {
                                return null;
                            }
                        };
                    }
                    return null;
                }
            });
        }
        catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        }
        catch (SAXException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The namespace is read before storing, so bytes that are not a schema with a targetNamespace
     * raise a RuntimeException and are not added; bytes whose root is xs:schema with
     * targetNamespace="urn:a" are stored under "urn:a".
     */
    public void addPart(byte[] schema) {
        String ns = getNs(schema);
        ns2schema.put(ns, schema);
    }

    public void addPartStream(InputStream in) throws IOException {
        addPart(IO.read(in));
    }

    public void addPartFile(File file) throws IOException {
        addPart(IO.readFile(file));
    }

    public void addPartFile(String path) throws IOException {
        addPart(IO.readFile(new File(path)));
    }

    public void addPartUrl(URL url) throws IOException {
        // The stream opened here is closed in the finally block whether or not reading succeeds.
        InputStream stream = url.openStream();
        try {
            addPartStream(stream);
        }
        finally {
            IO.closeNoThrow(stream);
        }
    }

    public void addPartUrl(String url) throws IOException {
        addPartUrl(new URL(url));
    }

    public void addPartUri(URI uri) throws IOException {
        InputStream stream = uri.toURL().openStream();
        try {
            addPartStream(stream);
        }
        finally {
            IO.closeNoThrow(stream);
        }
    }

    public void addPartUri(String uri) throws IOException {
        // The string is parsed as a URL, not as a URI, so it must be absolute and carry a protocol
        // the URL class knows.
        addPartUrl(uri);
    }

    public void addPartClasspath(String path) {
        // Prefers the thread's context class loader and falls back to the system loader when none
        // is set.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = ClassLoader.getSystemClassLoader();
        }
        InputStream stream = loader.getResourceAsStream(path);
        // A missing resource and a read failure both surface as RuntimeException, so unlike the
        // other variants this method declares no checked exception.
        if (stream == null) {
            throw new RuntimeException("Schema resource not found: " + path);
        }
        try {
            addPartStream(stream);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
        finally {
            IO.closeNoThrow(stream);
        }
    }

    public Schema getSchema(String namespace) {
        try {
            // Each call compiles a new Schema from the stored bytes, resolving its imports through
            // the map at this point.
            byte[] schema = ns2schema.get(namespace);
            if (schema == null) {
                throw new RuntimeException("Unknown schema " + namespace);
            }
            return this.schemaFactory.newSchema(new StreamSource(new ByteArrayInputStream(schema)));
        }
        catch (SAXException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the targetNamespace of the root element after parsing only that element.
     */
    private String getNs(byte[] data) {
        final String[] result = new String[1];
        try {
            this.parser.parse(new ByteArrayInputStream(data), new DefaultHandler() {
                @Override
                public void startElement(String uri, String localName, String qName,
                        Attributes attributes) throws SAXException {
                    // Only the first startElement call matters, as every path through it throws:
                    // the sentinel when the root is xs:schema with a targetNamespace, otherwise a
                    // SAXException, including for a schema root that lacks targetNamespace.
                    if (XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(uri) && "schema".equals(localName)) {
                        result[0] = attributes.getValue("targetNamespace");
                        if (result[0] != null) {
                            throw targetNamespaceFound;
                        }
                    }
                    throw new SAXException("Unparseable schema");
                }
            });
        }
        catch (RuntimeException e) {
            // The sentinel means the namespace was found; any other runtime exception from the
            // parser or handler is rethrown unchanged.
            if (e != targetNamespaceFound) {
                throw e;
            }
        }
        catch (SAXException e) {
            throw new RuntimeException("Unparseable schema", e);
        }
        catch (IOException e) {
            throw new RuntimeException("Unparseable schema", e);
        }
        // Reached through the sentinel catch, so the value returned is the non-null namespace
        // stored by the handler.
        return result[0];
    }
}
