/*
 * Applies a queue of XPath-driven edits to an XML document and writes the edited tree back out.
 * Callers register edits through the add methods, which compile the expression and build the
 * content node up front. They then call processDocument, which parses the input, runs every queued
 * edit in registration order and serializes the result with an identity transformer. The output
 * goes straight to a writer, or through a FormattedDataWriter when pretty printing is on. The same
 * queue is replayed on every processDocument call, and the output encoding follows the input
 * document, falling back to the platform default.
 */
package com.torrotix.air.plugin.update_xml;

import com.torrotix.air.plugin.update_xml.output.FormattedDataWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class DocumentUpdater {

    
    
    private static final Logger log = LogManager.getFormatterLogger(DocumentUpdater.class);
    
    /**
     * Parses the main input; it is reset at the start of each processDocument so one instance can
     * handle several documents in turn.
     */
    private DocumentBuilder db;
    /**
     * Separate builder for fragments and text nodes, so the content nodes belong to their own
     * small documents and the operations import them into the target before inserting them.
     */
    private DocumentBuilder fragmentBuilder;
    private XPath xpath;

    /**
     * When set, processDocument writes indented output through FormattedDataWriter with a
     * two-space step.
     */
    private boolean prettyPrint = false;
    /**
     * When set, applyChanges throws after all edits have run if any edit changed nothing.
     */
    private boolean failWithoutMatch = false;

    /**
     * Edits run in insertion order, each seeing the tree as the earlier ones left it; the list is
     * never cleared, so repeated processDocument calls apply the same edits again.
     */
    private List<XmlOperation> xmlOperations = new ArrayList<>();

    
    public DocumentUpdater(DocumentBuilderFactory dbf) throws ParserConfigurationException, TransformerConfigurationException, TransformerFactoryConfigurationError {
        db = dbf.newDocumentBuilder();
        fragmentBuilder = dbf.newDocumentBuilder();
        fragmentBuilder.setErrorHandler(new ErrorHandler() {
            @Override
            public void warning(SAXParseException exception) throws SAXException {
            }
            @Override
            public void error(SAXParseException exception) throws SAXException {
            }
            @Override
            public void fatalError(SAXParseException exception) throws SAXException {
            }
        });
        XPathFactory factory = XPathFactory.newInstance();
        xpath = factory.newXPath();
    }

    
    public void setFailWithoutMatch(boolean failWithoutMatch) {
        this.failWithoutMatch = failWithoutMatch;
    }

    public void setPrettyPrint(boolean prettyPrint) {
        this.prettyPrint = prettyPrint;
    }

    protected void addOperation(XmlOperation x) {
        xmlOperations.add(x);
    }

    /**
     * Compiling and parsing here, rather than while processing, makes a malformed expression or
     * fragment fail at registration with XPathExpressionException or SAXException.
     */
    public void addReplaceWithXml(String xpathStr, String xmlFragment)
            throws XPathExpressionException, ParserConfigurationException, SAXException {
        XPathExpression xpathExpression = xpath.compile(xpathStr);
        Node fragment = readFragment(xmlFragment);

        addOperation(new XmlReplaceOperation(xpathStr, xpathExpression, fragment));
    }
    
    /**
     * The text becomes a single Text node, so markup characters in it are kept literally and
     * escaped on output instead of being parsed.
     */
    public void addReplaceWithText(String xpathStr, String text)
            throws XPathExpressionException, ParserConfigurationException, SAXException {
        XPathExpression xpathExpression = xpath.compile(xpathStr);
        Text fragment = createNodeFromPlainText(text);
        
        addOperation(new XmlReplaceOperation(xpathStr, xpathExpression, fragment));
    }
    
    public void addInsertChild(String xpathStr, String xmlFragment)
            throws XPathExpressionException, ParserConfigurationException, SAXException {
        XPathExpression xpathExpression = xpath.compile(xpathStr);
        Node fragment = readFragment(xmlFragment);
      
        addOperation(new XmlInsertChildOperation(xpathStr, xpathExpression, fragment));
    }
    
    /**
     * The value is held as a Text node only to fit XmlContentOperation; XmlSetAttrOperation reads
     * it back as a plain string.
     */
    public void addSetAttrText(String xpathStr, String attr, String text)
            throws XPathExpressionException, ParserConfigurationException, SAXException {
        XPathExpression xpathExpression = xpath.compile(xpathStr);
        Text textNode = createNodeFromPlainText(text);
      
        addOperation(new XmlSetAttrOperation(xpathStr, xpathExpression, attr, textNode));
    }
    
    public void addRemoveNode(String xpathStr) throws XPathExpressionException {
        XPathExpression xpathExpression = xpath.compile(xpathStr);
        addOperation(new XmlRemoveOperation(xpathStr, xpathExpression));
    }

   
    /**
     * Nothing is written until every edit has run, so if applyChanges throws, out.get() is never
     * called and no output stream is opened.
     */
    public void processDocument(InputSource src, OutputStreamSupplier out) throws TransformerException, IOException, 
                SAXException, XPathExpressionException {
        db.reset();
        Document doc = db.parse(src);
        // The encoding is read from the freshly parsed tree before any edit and may be null.
        String encoding = getDocumentEncoding(doc);
        Transformer serializer = getTransfomer();

        applyChanges(doc);
        
        try (OutputStream os = out.get();
             Writer w = getWriter(os, encoding))
        {
            Result res;
            if (!prettyPrint) {
                res = new StreamResult(w);
            }
            else {
                FormattedDataWriter handler = new FormattedDataWriter();
                handler.setIndentStep(2);
                handler.setWriter(w);
                handler.setTransformer(serializer);
                res = new SAXResult(handler);
            }
            
            // Comments are written with the platform's line separator
            fixCommentLineEndings(doc);

            // The declared encoding is the document's when known, else the platform default, so
            // the XML declaration matches the writer's charset.
            if (encoding != null) {
                serializer.setOutputProperty(OutputKeys.ENCODING, encoding);
            }
            else {
                serializer.setOutputProperty(OutputKeys.ENCODING, Charset.defaultCharset().name());
            }
            serializer.transform(new DOMSource(doc), res);
        }
    }
    
    
    /**
     * An edit counts as failed when its apply returns zero, which covers both no XPath match and
     * matches the edit refused. Example: three edits returning 2, 0 and 0 log two warnings and,
     * with failWithoutMatch, throw "2 patterns failed to find matches" only after all three have
     * run.
     */
    void applyChanges(Document doc) throws XPathExpressionException {
        // normalize merges adjacent text nodes and drops empty ones so XPath text() tests see one
        // node; it is repeated after each edit because inserted text can land next to existing
        // text.
        doc.normalize();
        int failCount = 0;

        for (XmlOperation op : xmlOperations) {
            int count = op.apply(doc);
            if (count == 0) {
                failCount++;
                log.warn("Did not find any matches for %s", op);
            }
            else {
                log.debug("%s had %d matches", op, count);
            }
            doc.normalize();
        }
        if (failCount > 0 && failWithoutMatch) {
            throw new RuntimeException(String.format("%d patterns failed to find matches", failCount));
        }
    }
    
    
    /**
     * Given a provided xml string, convert it into a Node for inserting into another Document.
     */
    public Node readFragment(String xmlContent) throws ParserConfigurationException, SAXException {
        xmlContent.getClass(); // null check
        try {
            Node node;
            // The first attempt treats the fragment as a whole document and returns its root
            // element, which covers a single well-formed element.
            try {
                StringReader xmlReader = new StringReader(xmlContent);
                InputSource xmlSource = new InputSource(xmlReader);
                node = getFragmentBuilder().parse(xmlSource).getDocumentElement();
            } 
            catch (SAXParseException e) {
                // The Xml string has more than one top level node.  Wrap it in an XML tag to allow parsing.
                String xml = "\n<xml>"+xmlContent+"</xml>";
                
                StringReader xmlReader = new StringReader(xml);
                InputSource xmlSource = new InputSource(xmlReader);
                // A parse error in this second attempt is not caught and propagates as
                // SAXException.
                Document fragDoc = getFragmentBuilder().parse(xmlSource);

                NodeList children = fragDoc.getDocumentElement().getChildNodes();
                // Example: "<a/><b/>" fails the first parse, then yields two children that are
                // returned inside a DocumentFragment; plain "abc" also fails first and comes back
                // as one Text node, since the leading newline lies outside the wrapper and is not
                // a child.
                if (children.getLength() == 1) {
                    node = children.item(0);
                }
                else {
                    node = fragDoc.createDocumentFragment();
                    // appendChild moves each node out of the live children list, so item(0) is
                    // always the next remaining node and the loop ends once the list is empty.
                    while (children.getLength() > 0) {
                        node.appendChild(children.item(0));
                    }
                }
            }
            return node; 
        }
        catch (IOException e) {
            // Reading a StringReader happens in memory; the checked exception is rethrown
            // unchecked so callers need not declare it.
            throw new UncheckedIOException(e);
        }
    }
    

    /**
     * Given a String of plain text, convert it into a Node that can be used as the contents of an Xml element.
     */
    public Text createNodeFromPlainText(String textContent) throws ParserConfigurationException, SAXException {
        textContent.getClass(); // null check
        // The text node is owned by a new empty document; the operations import it or read its
        // text, never attach it directly.
        Document fragDoc = getFragmentBuilder().newDocument();
        Text node = fragDoc.createTextNode(textContent);
        return node;
    }

    
    private DocumentBuilder getFragmentBuilder() {
        // Reset clears state left by the previous parse before the builder is reused.
        fragmentBuilder.reset();
        return fragmentBuilder;
    }
    
    
    /**
     * Replaces "\n" in comment nodes with the platform's line separator.
     */
    private void fixCommentLineEndings(Node n) {
        String lineSeparator = System.lineSeparator();
        if ("\n".equals(lineSeparator)) {
            // POSIX (Linux, OSX) platforms are fine
            return;
        }
        
        NodeList list = n.getChildNodes();
        // Walks every descendant; comment nodes have no children, so the recursion stops at them.
        // Only comments are rewritten, not text or attribute values. Example: on a platform using
        // "\r\n", a comment "a\nb" becomes "a\r\nb".
        for (int i = 0; i < list.getLength(); i++) {
            Node c = list.item(i);
            if (c.getNodeType() == Node.COMMENT_NODE) {
                c.setNodeValue(c.getNodeValue().replace("\n", lineSeparator));
            }
            else {
                fixCommentLineEndings(c);
            }
        }
    }

    private String getDocumentEncoding(Document doc) {
        // The encoding named in the XML declaration wins; otherwise the parser's detected input
        // encoding is used, and a null result makes processDocument fall back to the platform
        // default for both the writer and the declaration.
        String encoding = doc.getXmlEncoding();
        if (encoding == null) {
            encoding = doc.getInputEncoding();
            log.info("Using the encoding '%s' from the input source", encoding);
        }
        else {
            log.info("Using encoding %s from the XML Document", encoding);
        }
        return encoding;
    }
    
    
    private Writer getWriter(OutputStream out, String enc) throws IOException {
        // An encoding name the platform does not support fails here with
        // UnsupportedEncodingException, which is an IOException.
        if (enc != null) {
            return new OutputStreamWriter(out, enc);
        }
        else {
            return new OutputStreamWriter(out);
        }
    }
    
    
    private Transformer getTransfomer() throws TransformerException {
        // A fresh identity transformer per document; OMIT_XML_DECLARATION set to "no" keeps the
        // XML declaration in the output.
        Transformer serializer = TransformerFactory.newInstance().newTransformer();
        serializer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
        return serializer;
    }

}
