/*
 * Turns a SAX event stream into indented XML on a Writer that must be set before startDocument,
 * since every write goes through it. Start tags are left open until a later event shows whether
 * the element is empty. Character data is buffered and written only when a child node starts or
 * the element ends. A stack of per-element flags tells endElement whether its closing tag goes on
 * its own line, and prefix mappings reported before an element are emitted as attributes of its
 * start tag.
 */
package com.torrotix.air.plugin.update_xml.output;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

/**
 * Writes the SAX events it receives as indented XML: each element, comment and processing
 * instruction on its own line, indented by its depth; an element that holds only text keeps the
 * text on its line. Whitespace between elements is dropped. The XML declaration takes its
 * encoding from the transformer's output properties.
 */
public class FormattedDataWriter extends DefaultHandler2 implements Outputter {

    private static final String NL = System.lineSeparator();

    private Writer writer;
    private Transformer transformer;
    /**
     * Spaces per depth level; at the default 0 the lines get breaks but no indentation.
     */
    private int indentStep = 0;

    private int depth = 0;
    /** Whether each open element has child elements (or comments) so far. */
    private final Deque<Boolean> hasChildren = new ArrayDeque<Boolean>();
    /**
     * Keyed by the attribute name, such as xmlns or xmlns:p; insertion order sets their order in
     * the tag.
     */
    private final Map<String, String> pendingNamespaces = new LinkedHashMap<String, String>();
    private final StringBuilder text = new StringBuilder();
    private boolean textIsBlank = true;
    private boolean inCdata = false;
    /**
     * Set after a start tag is written without its closing bracket, so endElement can still turn
     * it into an empty-element tag.
     */
    private boolean startTagOpen = false;
    /**
     * Tells whether the last write ended with a line separator, so newLine adds no blank line, for
     * example right after the XML declaration.
     */
    private boolean atLineStart = true;

    public void setIndentStep(int indentStep) {
        this.indentStep = indentStep;
    }

    @Override
    public void setWriter(Writer writer) {
        this.writer = writer;
    }

    @Override
    public void setTransformer(Transformer t) {
        this.transformer = t;
    }

    @Override
    public void startDocument() throws SAXException {
        // The declaration is written unless a transformer is set and asks to omit it; with no
        // transformer, or no encoding property, it declares UTF-8.
        if (transformer == null || !"yes".equals(transformer.getOutputProperty(OutputKeys.OMIT_XML_DECLARATION))) {
            String encoding = transformer == null ? null : transformer.getOutputProperty(OutputKeys.ENCODING);
            write("<?xml version=\"1.0\" encoding=\"" + (encoding == null ? "UTF-8" : encoding) + "\"?>" + NL);
        }
    }

    @Override
    public void endDocument() throws SAXException {
        write(NL);
        try {
            writer.flush();
        }
        catch (IOException e) {
            throw new SAXException(e);
        }
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) {
        pendingNamespaces.put(prefix.isEmpty() ? "xmlns" : "xmlns:" + prefix, uri);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts)
            throws SAXException {
        beginChild();
        StringBuilder tag = new StringBuilder("<").append(qName);
        for (Map.Entry<String, String> ns : pendingNamespaces.entrySet()) {
            tag.append(' ').append(ns.getKey()).append("=\"").append(escape(ns.getValue(), true)).append('"');
        }
        for (int i = 0; i < atts.getLength(); i++) {
            // Skips attributes already written as pending namespace declarations, so a parser that
            // also reports xmlns attributes does not produce them twice.
            if (!pendingNamespaces.containsKey(atts.getQName(i))) {
                tag.append(' ').append(atts.getQName(i)).append("=\"").append(escape(atts.getValue(i), true)).append('"');
            }
        }
        pendingNamespaces.clear();
        write(tag.toString());
        startTagOpen = true;
        depth++;
        // The new element starts with no children; beginChild flips this flag when a child
        // element, comment or instruction arrives.
        hasChildren.push(Boolean.FALSE);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        depth--;
        boolean children = hasChildren.pop();
        // A start tag still open means no child has arrived; if the text is also blank, for
        // example <a> </a>, the output is <a/>.
        if (startTagOpen && textIsBlank) {
            write("/>");
            startTagOpen = false;
        }
        else {
            closeStartTag();
            // With children, the trailing text is trimmed and the closing tag goes on its own
            // line, aligned with its start tag because depth was lowered first; without children
            // the text stays inline and untrimmed, for example <a>x</a>.
            if (children) {
                writeText();
                newLine();
            }
            else {
                write(text.toString());
            }
            write("</" + qName + ">");
        }
        clearText();
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        String s = new String(ch, start, length);
        text.append(inCdata ? s : escape(s, false));
        // Once any non-whitespace or CDATA text arrives, the flag stays false until clearText.
        textIsBlank &= !inCdata && s.trim().isEmpty();
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) {
    }

    @Override
    public void startCDATA() {
        text.append("<![CDATA[");
        inCdata = true;
        textIsBlank = false;
    }

    @Override
    public void endCDATA() {
        text.append("]]>");
        inCdata = false;
    }

    @Override
    public void comment(char[] ch, int start, int length) throws SAXException {
        if (inCdata) {
            return;
        }
        beginChild();
        write("<!--" + new String(ch, start, length) + "-->");
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException {
        beginChild();
        write("<?" + target + (data == null || data.isEmpty() ? "" : " " + data) + "?>");
    }

    /** Starts a child node on a new line below the open element, keeping text before it. */
    private void beginChild() throws SAXException {
        closeStartTag();
        writeText();
        clearText();
        if (!hasChildren.isEmpty()) {
            hasChildren.pop();
            hasChildren.push(Boolean.TRUE);
        }
        newLine();
    }

    private void closeStartTag() throws SAXException {
        if (startTagOpen) {
            write(">");
            startTagOpen = false;
        }
    }

    /** Mixed content keeps its text; whitespace between elements is dropped. */
    private void writeText() throws SAXException {
        if (!textIsBlank) {
            write(text.toString().trim());
        }
    }

    private void clearText() {
        text.setLength(0);
        textIsBlank = true;
    }

    private void newLine() throws SAXException {
        // When output is already at a line start, only the indentation is written.
        StringBuilder sb = new StringBuilder(atLineStart ? "" : NL);
        for (int i = 0; i < depth * indentStep; i++) {
            sb.append(' ');
        }
        write(sb.toString());
    }

    private void write(String s) throws SAXException {
        try {
            writer.write(s);
            atLineStart = s.endsWith(NL);
        }
        catch (IOException e) {
            throw new SAXException(e);
        }
    }

    private static String escape(String s, boolean attribute) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                // Double quotes are escaped only in attribute values, which this class always
                // wraps in double quotes; apostrophes are left as they are.
                case '"': sb.append(attribute ? "&quot;" : "\""); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
