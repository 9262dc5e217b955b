package com.torrotix.commons.xml;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class is thread safe.
 */
public class DOMUtils {

    private static final Logger log = Logger.getLogger(DOMUtils.class);
    
    /**
     * UTF-8 is guaranteed on every Java platform, so the AssertionError below cannot trigger.
     */
    private static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8"); 
    
    private static byte[] getDefaultCharsetBytes(String s) {
        try {
            return s.getBytes(DEFAULT_CHARSET.name());
        }
        catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }
    
    /**
     * One hardened DocumentBuilder per thread, since a DocumentBuilder
     * must not be shared between threads.
     */
    private static final ThreadLocal<DocumentBuilder> builder =
        new ThreadLocal<DocumentBuilder>() {
            @Override
            protected DocumentBuilder initialValue() {
                try {
                    DocumentBuilderFactoryBuilder dbfb = DocumentBuilderFactoryBuilder.newBuilder();
                    DocumentBuilderFactory dbf = dbfb.newDocumentBuilderFactory();
                    return dbf.newDocumentBuilder();
                }
                catch (ParserConfigurationException e) {
                    // A configuration failure surfaces as a RuntimeException from builder.get(),
                    // the first time each thread uses it.
                    throw new RuntimeException(e);
                }
            }
        };
  
    /**
     * This method will take the element that is given to it and will get all of the
     * child elements. From those children it get their text values and will return those text values in a List.
     * 
     * @param element The element to find the child elements under.
     * @return A List of text values that are associated with the child elements.
     */
    public static List<String> getChildElementValues(Element element) {
        // There is one entry per child element, in document order. An element with no text gives
        // "".
        List<String> result = new ArrayList<String>();
        List<Element> childElements = getChildElementList(element);
        // Loop through the elements that were found.
        for (Element child : childElements) {
            result.add(getChildText(child));
        }
        return result;
    }

    /**
     * This method will take the element that is given to it and will get all of
     * the child elements that are associated with the name. From those children
     * it get their text values and will return those text values in a List.
     * 
     * @param element The element to find the child elements under.
     * @param childname The name of the child elements that should be found.
     * @return A List of text values that are associated with the child element
     *         names.
     */
    public static List<String> getChildElementValues(Element element, String childname) {
        List<String> result = new ArrayList<String>();
        List<Element> childElements = getChildElementList(element, childname);
        // Loop through the child elements that were found.
        for (Element child : childElements) {
            result.add(getChildText(child));
        }
        return result;
    }

    /** 
     * This method will take the given element and will get all of their 
     * child elements.  Then it adds those children to the List that should
     * be returned.
     * 
     * @param element The element to find the child elements under
     * @return A List of all the child elements
     */
    public static List<Element> getChildElementList(Element element) {
        List<Element> result = new ArrayList<Element>();
        
        // Only direct children are returned; deeper descendants are not.
        NodeList childList = element.getChildNodes();
        for (int i = 0; i < childList.getLength(); i++) {
            if (childList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                result.add((Element) childList.item(i));
            }
        }
        return result;
    }

    /**
     * This method takes the given element and will return a List of all the 
     * child elements in that element that have the given name.
     * 
     * @param element parent element
     * @param name name of the child elements
     * @return A List of those, if any, that are children to the element.
     */
    public static List<Element> getChildElementList(Element element, String name) {
        List<Element> result = new ArrayList<Element>();
        
        NodeList childList = element.getChildNodes();
        for (int i = 0; i < childList.getLength(); i++) {
            // Compares the local name when the node has one, otherwise the full node name.
            if (getUnPrefixedNodeName(childList.item(i)).equals(name)) {
                result.add((Element) childList.item(i));
            }
        }
        return result;
    }

    /**
     * @return The child elements with the given name, as an array.
     */
    public static Element[] getChildElementArray(Element element, String name) {
        List<Element> resultList = getChildElementList(element, name);
        return resultList.toArray(new Element[0]);
    }

    /**
     * Get the child text of a given element.
     * Will only grab TEXT or CDATA sections.
     */
    public static String getChildText(Element element) 
        throws DOMException {
        
        // Only direct text and CDATA children are joined, so <a>x<b>y</b>z</a> gives "xz". An
        // element with no such children gives "".
        String result = "";
        
        NodeList childNodeList = element.getChildNodes();
        for (int i = 0; i < childNodeList.getLength(); i++) {
            Node node = childNodeList.item(i);
            short type = node.getNodeType();

            if ((type == Node.TEXT_NODE)
                    || (type == Node.CDATA_SECTION_NODE)) {
                result += node.getNodeValue();
            }
        }
        return result;
    }

    
    public static boolean getChildTextAsBoolean(Element element)
        throws DOMException {
        // Text is not trimmed. Only "true", ignoring case, gives true, so " true" gives false.
        return Boolean.parseBoolean(getChildText(element));
    }
    
    
    public static Boolean tryGetChildTextAsBoolean(Element element)
        throws DOMException {
        Boolean result = null;
        
        // Blank text gives null. Any other text gives TRUE only for "true", ignoring case, and
        // FALSE otherwise.
        String text = getChildText(element).trim();
        if (text.length() > 0) {
            result = Boolean.valueOf(text);
        }
            
        return result; 
    }
    
    public static int getChildTextAsInteger(Element element)
            throws DOMException {
            // Text is not trimmed, so empty or padded text throws NumberFormatException.
            return Integer.parseInt(getChildText(element));
        }
    
    public static Integer tryGetChildTextAsInteger(Element element)
        throws DOMException {
        Integer result = null;
        
        // Blank or unparsable text gives null.
        String text = getChildText(element).trim();
        if (text.length() > 0) {
            try {
                result = Integer.valueOf(text);
            }
            catch (NumberFormatException e) {
                // Leave null.
            }
        }
        
        return result; 
    }
    
    /**
     * Will parse the value of an element as a long primitive.
     */
    public static long getChildTextAsLong(Element element) 
        throws DOMException {
        // Text is not trimmed, so empty or padded text throws NumberFormatException.
        return Long.parseLong(getChildText(element));
    }
    
    /**
     * @return
     * The value of the element of null, if the value itself is null.  This does
     * not catch any NumberFormatExceptions that may be thrown.
     */
    public static Long tryGetChildTextAsLong(Element element) 
        throws DOMException {
        Long result = null;
        
        // getChildText returns "" rather than null, so an empty element reaches Long.valueOf and
        // throws NumberFormatException.
        String text = getChildText(element);
        if (text != null) {
            result = Long.valueOf(text);
        }
        
        return result;
    }
    
    /**
     * Allows access to the single desired first child element by the given name.
     *
     * @param  element the element to examine.
     * @param  name name of the child element to retrieve.
     * @return Element found object. null if named child not found.
     */
    public static Element getFirstChild(Element element, String name) {
        Element result = null;
        
        List<Element> childList = getChildElementList(element, name);
        // This is the first match in document order; null is returned when there is none.
        if (childList.size() >= 1) {
            result = childList.get(0);
        }
        return result;
    }
    

    /**
     * Allows access to the single desired first child's text by the given name.
     *
     * Grabs the first child of the element with the given name and returns
     * the value for that node.
     * 
     * @param element The element to look under for the nodes.
     * @param name The name of the element to get the text from.
     * @return The text for the first element with the given name, or null if
     *         one does not exist.
     */
    public static String getFirstChildText(Element element, String name) {
        // Stays null only when no child has the name. An empty child gives "".
        String text = null;
        
        List<Element> childList = getChildElementList(element, name);
        if (childList.size() >= 1) {
            Element child = childList.get(0);
            if (child != null) {
                text = getChildText(child);
            }
        }
        
        return text;
    }
    
    public static boolean getFirstChildTextAsBoolean(Element element, String name) {
        // A missing child passes null to parseBoolean, which gives false.
        return Boolean.parseBoolean(getFirstChildText(element, name));
    }
    
    public static Boolean tryGetFirstChildTextAsBoolean(Element element, String name) {
        Boolean result = null;
        String text = getFirstChildText(element, name);
        if (text != null) {
            // Text is not trimmed, so " true " gives FALSE.
            result = Boolean.valueOf(text);
        }
        return result;
    }

    public static long getFirstChildTextAsLong(Element element, String name) {
        // A missing child passes null to parseLong, which throws NumberFormatException.
        return Long.parseLong(getFirstChildText(element, name));
    }

    public static Long tryGetFirstChildTextAsLong(Element element, String name) {
        Long result = null;
        String text = getFirstChildText(element, name);
        if (text != null) {
            // A missing child, blank text or unparsable text all give null.
            if (text.trim().length() > 0) {
                try {
                    result = Long.valueOf(text.trim());
                }
                catch (NumberFormatException ignored) { }
            }
        }
        return result;
    }
    
    public static int getFirstChildTextAsInteger(Element element, String name) {
        return Integer.parseInt(getFirstChildText(element, name));
    }
    
    public static Integer tryGetFirstChildTextAsInteger(Element element, String name) {
        Integer result = null;
        
        String text = getFirstChildText(element, name);
        if (text != null) {
            if (text.trim().length() > 0) {
                // Non-blank text that does not parse throws NumberFormatException here.
                result = Integer.valueOf(text.trim());
            }
        }
    
        return result;
    }
    
    /**
     * Allows access to the first child element.
     *
     * @param  element the element to examine.
     * @return Element found object. null if no child exists.
     */
    public static Element getFirstChildElement(Element element) {
        Element result = null;
        
        // Find the desired child
        NodeList childList = element.getChildNodes();
        // Text, comment and other non-element children are skipped.
        for (int i = 0; i < childList.getLength(); i++) {
            // Skip any non-element child
            if (childList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                result = (Element) childList.item(i);
                // Stop at the first one
                break;
            }
        }
        return result;
    }
    /**
     * Will get the value of an attribute.
     * 
     * @param element The XML element where the attribute is.
     * @param attrib The name of the attribute. 
     * @return The value of the attribute.
     */
    public static String getAttribute(Element element, String attrib) {
        String value = null;
        // A missing attribute gives null here, where Element.getAttribute would return "".
        Node attribNode = element.getAttributes().getNamedItem(attrib);
        if (attribNode != null) {
            value = attribNode.getNodeValue();
        }
        return value;
    }
    
    /**
     * Given an InputStream representing an XML document will return a
     * Document object that can be parsed.  The XML is decoded with the
     * given decoder.  The stream is closed afterwards.
     * 
     * @param in The InputStream with the XML data.
     * @param dec The decoder to use, must be non-null.
     * @return A DOM document that can be parsed.
     * @throws SAXException if the data in the stream results in a 
     *     sax exception being thrown.  
     * @throws IOException if there is an IO error 
     * @throws ParserConfigurationException if there is an error obtaining a
     *     JAXP DocumentBuilder. 
     */
    public static Document loadDocument(final InputStream in, final CharsetDecoder dec) 
        throws 
            ParserConfigurationException,
            SAXException, 
            IOException {
        // The finally block still closes in when the decoder check fails.
        try {
            if (in == null) {
                throw new IllegalArgumentException("The parameter in must be non-null.");
            }
            if (dec == null) {
                throw new IllegalArgumentException("The parameter dec must be non-null.");
            }
            DocumentBuilder builder = getBuilder();
            // Passing a Reader means the decoder, not the XML declaration's encoding, decides how
            // the bytes are read.
            return builder.parse(new InputSource(new InputStreamReader(in,dec)));
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException e) {
                    // A close failure is only logged, so it never replaces the parse result or the
                    // parse exception.
                    if (log.isEnabledFor(Level.WARN)) {
                        log.warn(e.toString(), e);
                    }
                }
            }
        }
    }
    
    /**
     * Hardens the given factory so that it will do things like disable
     * external resources, XInclude and validation.
     *       
     * @param factory
     * The factory to harden.
     */
    public static void hardenFactory(DocumentBuilderFactory factory) {
        DocumentBuilderFactoryBuilder.hardenFactory(factory);
    }

    /**
     * Given an InputStream representing an XML document will return a
     * Document object that can be parsed, decoding it with the given
     * character set.  Malformed or unmappable input is replaced with "?".
     * 
     * @param in The InputStream with the XML data.
     * @param cs The Charset to decode the stream with.
     * @return A DOM document that can be parsed.
     * @throws SAXException if the data in the stream results in a
     *             sax exception being thrown.
     * @throws IOException If there are IO errors. 
     * @throws ParserConfigurationException  If there is an issue while configuring the parser.
     */
    public static Document loadDocument(final InputStream in, 
            Charset cs) 
        throws 
            ParserConfigurationException, 
            IOException, 
            SAXException {
        // With REPLACE, bad or unmappable bytes become "?" instead of failing the parse.
        CharsetDecoder decoder = cs.newDecoder();
        decoder.onMalformedInput(CodingErrorAction.REPLACE);
        decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
        decoder.replaceWith("?");
        return loadDocument(in, decoder);
    }
      
    /**
     * Given an InputStream representing an XML document will return a
     * Document object that can be parsed.  Assumes UTF-8 encoding of
     * the XML.
     * 
     * @param in The InputStream with the XML data.
     * @return A DOM document that can be parsed.
     * @throws ParserConfigurationException If there is an issue while configuring the parser.
     * @throws SAXException if the data in the stream results in a
     *             sax exception being thrown.
     * @throws IOException If there are IO errors. 
     */
    public static Document loadDocument(final InputStream in) 
        throws ParserConfigurationException, SAXException, IOException {
        return loadDocument(in, DEFAULT_CHARSET);
    }
    
    /**
     * Given a URL representing an XML document will return a
     * Document object that can be parsed.  Assumes UTF-8 encoding of
     * the XML.
     * 
     * @param url The URL with the XML data.
     * @return A DOM document that can be parsed.
     * @throws ParserConfigurationException If there is an issue while configuring the parser.
     * @throws SAXException if the data in the stream results in a
     *             sax exception being thrown.
     * @throws IOException If there are IO errors. 
     */
    public static Document loadDocument(final URL url) 
        throws ParserConfigurationException, SAXException, IOException {
        // The stream is closed inside the loadDocument call it is passed to.
        InputStream in = url.openStream();
        return loadDocument(in, DEFAULT_CHARSET);
    }

    /**
     * Given an XML document as a String will return a Document object that can
     * be parsed.  Assumes UTF-8 encoding.
     *  
     * @param xml The String with the XML data.
     * @return A DOM document that can be parsed.
     * @throws ParserConfigurationException If there is an issue while configuring the parser.
     * @throws SAXException if the data in the stream results in a sax exception being thrown.
     * @throws IOException if there is an IO error 
     */
    public static Document loadDocument(final String xml) 
        throws ParserConfigurationException, SAXException, IOException {
        // The string is encoded to UTF-8 and decoded back with UTF-8. Any encoding named in its
        // XML declaration is not used.
        ByteArrayInputStream in = new ByteArrayInputStream(getDefaultCharsetBytes(xml));
        return loadDocument(in, DEFAULT_CHARSET);
    }

    /**
     * Given a reader representing an XML document will return a Document object that can
     * be parsed.  Assumes UTF-8 encoding.
     * 
     * @param reader The reader to read the XML from.
     * @return A DOM document that can be parsed.
     * @throws SAXException if the data in the stream results in a sax exception being thrown.
     * @throws ParserConfigurationException  If there is an issue while configuring the parser.
     * @throws IOException If there are IO errors. 
     */
    public static Document loadDocument(Reader reader) 
        throws SAXException, ParserConfigurationException, IOException {
        // The whole reader is read into memory. This method does not close the reader.
        StringBuilder s = new StringBuilder();
        char[] cbuf = new char[4096];
        int bytesRead = 0;
        while ((bytesRead = reader.read(cbuf)) != -1) {
            // bytesRead counts chars, not bytes.
            s.append(new String(cbuf, 0, bytesRead));
        }
        return loadDocument(s.toString());
    }
    
    /**
     * Take a XML document and return an InputStream of the output. Output is UTF-8 encoded.
     */
    public static InputStream documentToStream(Document doc) {
        if (doc == null) {
            throw new NullPointerException("Can not transform a null document to a stream.");
        }
        try {
            DOMSource domSource = new DOMSource(doc);
            StringWriter writer = new StringWriter();
            StreamResult stream = new StreamResult(writer);
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            // Only indenting is requested here, so the output encoding is left at the
            // transformer's default.
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(domSource, stream);
            // convert line endings to Unix style
            byte[] bytes = getDefaultCharsetBytes(writer.toString().replaceAll("\r\n|\r", "\n"));
            return new ByteArrayInputStream(bytes);
        }
        catch (TransformerException e) {
            throw new RuntimeException("Error converting XML document to stream: " + e, e);
        }
    }
    
    /**
     * Take a XML document and return a string of the output (UTF-8 encoded).
     */
    public static String documentToString(Document doc) {
        return documentToString(doc, false);
    }
    
    /**
     * Take a XML document and return a string of the output (UTF-8 encoded).
     * 
     * @param doc The document to transform into a string.  Never null.
     * @param prettyPrint Pass true to indent the output, false to leave as is.
     * 
     * @return The document transformed into a string.  Never null.
     */
    public static String documentToString(Document doc, boolean prettyPrint) {
        if (doc == null) {
            throw new NullPointerException("Can not transform a null document to a string.");
        }
        try {
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();

            // Output goes to a StringWriter, so this only sets the encoding named in the XML
            // declaration.
            transformer.setOutputProperty(OutputKeys.ENCODING, DEFAULT_CHARSET.name());
            transformer.setOutputProperty(OutputKeys.STANDALONE, "no");
            if (prettyPrint) {
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                // Sets an indent width of 2 spaces through a namespace-qualified output key.
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            }

            // The identity transform does not write the DocumentType node, so its ids are passed
            // on as output properties.
            DocumentType documentType = doc.getDoctype();
            if (documentType != null) {
                if (documentType.getSystemId() != null) {
                    transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, documentType.getSystemId());
                }
                if (documentType.getPublicId() != null) {
                    transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, documentType.getPublicId());
                }
            }

            StreamResult result = new StreamResult(new StringWriter());
            DOMSource source = new DOMSource(doc);
            transformer.transform(source, result);
            return result.getWriter().toString();
        }
        catch (TransformerException e) {
            throw new RuntimeException("Error converting XML document to string: " + e, e);
        }
    }

    /**
     * Will return the non-namespace prefixed node name.
     * 
     * @param node The XML node entity.
     * @return Node name without namespace prefix.
     */
    public static String getUnPrefixedNodeName(Node node) {
        String name = null;
        
        if (node != null) {
            // Nodes created without namespace support have a null local name, so the full node
            // name is used instead.
            name = node.getLocalName() == null
                    ? node.getNodeName()
                    : node.getLocalName();
        }
        return name;
    }
    
    /**
     * Will return the member parser, reset for reuse.
     * @return The member parser.
     */
    private static DocumentBuilder getBuilder() {
        DocumentBuilder result = builder.get();
        // reset returns the shared per-thread builder to its configured state, so settings from an
        // earlier caller do not carry over.
        result.reset();
        return result;
    }

    /**
     * Private constructor.  Contains only static methods anyway.
     */
    private DOMUtils() {
        // Throwing here keeps even reflective callers from creating an instance.
        throw new UnsupportedOperationException();
    }
}
