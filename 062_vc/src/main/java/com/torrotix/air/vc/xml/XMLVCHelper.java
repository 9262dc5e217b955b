package com.torrotix.air.vc.xml;

import com.torrotix.air.vc.VCHelper;
import com.torrotix.commons.xml.marshall.BaseXMLHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A special case XMLHelper for VC tools that does
 * some of the helper work into the VC namespace.
 * For example, it obtains the document builder.
 */
public abstract class XMLVCHelper<T>
extends BaseXMLHelper<T>
implements VCHelper<T> {
    private static final Logger log = Logger.getLogger(XMLVCHelper.class);
    
    // Delimiters of a CDATA section
    private static final String CDATA_BEGIN = "<![CDATA[";
    private static final String CDATA_END = "]]>";

    
    /**
     * Replace text content with legal XML characters.
     * Illegal character references are escaped outside of CDATA sections.
     * Illegal code points are removed from the whole text.
     */
    public static String replaceIllegalXmlChars(String input) {
        // input must not be null; input.length() throws NullPointerException.
        StringBuilder builder = new StringBuilder();
        int length = input.length();
        
        // currentPos is the current cursor position 
        int currentPos = 0;
        
        while (currentPos < length) {
            // Find the index of the beginning of the next 
            // CDATA section.
            int repairBegins = input.indexOf(CDATA_BEGIN, currentPos);
            // With no further CDATA, the rest of the text is escaped and the CDATA search below
            // starts at length. It then yields an empty section, and the loop ends.
            if (repairBegins == -1) {
                repairBegins = length;
            }
            
            // Escape all illegal character references in the
            // part of the input before the CDATA section.
            String replaceThis = input.substring(currentPos, repairBegins);
            builder.append(removeInvalidCharacterReferences(replaceThis));
            currentPos = repairBegins;
            
            // Find the end of the next CDATA section. Take 
            // the whole section without any fix since the
            // escape sequence for CDATA is explicitly defined.
            int repairEnds = input.indexOf(CDATA_END, repairBegins);
            // An unterminated CDATA section runs to the end of the text and is copied unchanged.
            if (repairEnds == -1) {
                repairEnds = length;
            }
            else {
                // Include "]]>" so the next search starts after this section. For example,
                // "a&b;<![CDATA[&x;]]>c" becomes "a&amp;b;<![CDATA[&x;]]>c".
                repairEnds += CDATA_END.length();
            }
            
            builder.append(input.substring(repairBegins, repairEnds));
            currentPos = repairEnds;
        }
        
        String result = builder.toString();
        // This runs on the joined text, so illegal code points are removed inside CDATA sections
        // too.
        result = removeIllegalCodePoints(result);
        
        return result;
    }

    
    /**
     * @param input any text
     * @return the text with illegal character references escaped
     */
    private static String removeInvalidCharacterReferences(String input) {
        StringBuilder builder = new StringBuilder();
        final int len = input.length();
        
        int beginRef = -1;
        int endRef = -1;
        
        int i = 0;
        while (i < len) {
            char c = input.charAt(i);
            
            if (beginRef == -1 && c == '&') {
                beginRef = i;
            }
            else if (beginRef > -1 && c == ';') {
                endRef = i;
            }
            
            // A reference is complete once both ends are set. A legal one is copied whole. For an
            // illegal one only its '&' is written, as "&amp;", and i goes back to that '&', so the
            // next pass rescans the rest as plain text. For example, "&foo;" becomes "&amp;foo;",
            // and "&a&b;" becomes "&amp;a&amp;b;".
            if (beginRef > -1 && endRef > -1) {
                String charRef = input.substring(beginRef, endRef + 1);
                
                if (isLegalCharacterReference(charRef)) {
                    builder.append(charRef);
                }
                else {
                    // escape the illegal character reference 
                    builder.append("&amp;");
                    // reset i to handle the rest of the text
                    i = beginRef;
                }
                
                // clear the refs to avoid processing them again
                beginRef = -1;
                endRef = -1;
            }
            else if (beginRef == -1) {
                builder.append(input.charAt(i));
            }
            
            // If an unterminated character reference reaches the end
            // of text, move the end ref back to the beginning
            // of the reference and process the last character
            // again so the reference gets escaped.
            if (i == len -1 && beginRef != -1) {
                // An '&' with no ';' before the end of text would otherwise be dropped. Setting
                // endRef and skipping i++ makes the next pass handle the one-character reference
                // "&", which is always illegal. For example, "a&bc" becomes "a&amp;bc" and "ab&"
                // becomes "ab&amp;".
                endRef = beginRef;
                continue;
            }
            i++;
        }
        
        return builder.toString();
    }
    
    
    /**
     * @param reference a character reference in the form of &...;
     * @return true if the specified character reference is legal
     */
    private static boolean 
    isLegalCharacterReference(String reference) {
        // Only these five named entities are kept. Any other name, such as "&nbsp;",
        // is escaped, so "&nbsp;" becomes "&amp;nbsp;".
        if (reference.equals("&quot;")) {
            return true;
        }
        if (reference.equals("&apos;")) {
            return true;
        }
        if (reference.equals("&lt;")) {
            return true;
        }
        if (reference.equals("&gt;")) {
            return true;
        }
        if (reference.equals("&amp;")) {
            return true;
        }
        
        // Guarantees at least four characters, so charAt(2) below cannot go out of range.
        if (reference.length() <= 3) {
            return false;
        }
        
        // If it is not one of the pre-defined XML entity escape
        // sequences, then we need to further process it. If it
        // is a numeric sequence, then we need to assess if it 
        // escapes a valid Unicode code point. 
        
        int codepoint = -1;
        final int len = reference.length();
        
        try {
            // Example: &#XXXX;
            if (reference.charAt(0) == '&' &&
                reference.charAt(1) == '#' &&
                reference.charAt(len -1) == ';') {
                
                // Only a lowercase 'x' marks hex. "&#X41;" takes the decimal branch, fails to
                // parse and is escaped.
                if (reference.charAt(2) == 'x') { // hex encoded
                    String hexValue = reference.substring(3, len -1);
                    codepoint = Integer.parseInt(hexValue, 16);
                }
                else { // decimal encoded 
                    String decimalValue = reference.substring(2, len -1);
                    codepoint = Integer.parseInt(decimalValue, 10);
                }
                
            }
        }
        catch (NumberFormatException e) {
            // codepoint stays -1 when parsing fails, for example on no digits ("&#x;") or a value
            // beyond int range. isLegalCodePoint rejects -1.
            if (log.isDebugEnabled()) {
                final String m = String.format(
                        "Error parsing '%s'", reference);
                log.debug(m, e);
            }
        }
        
        // A numeric reference is kept only if it names a character XML allows. "&#65;" is kept,
        // while "&#31;" and "&#x1F;" are escaped.
        if (isLegalCodePoint(codepoint)) {
            return true;
        }
        
        return false;
    }
    
    
    /**
     * @param input any text
     * @return the text with code points valid in an XML Document
     */
    private static String removeIllegalCodePoints(String input) {
        StringBuilder builder = new StringBuilder();
        final int[] codePoints = toCodePointArray(input);
        final int length = codePoints.length;
        
        for (int i = 0; i < length; i++) {
            int cp = codePoints[i];
            // codePointAt returns an unpaired surrogate as its own value. That value falls in the
            // excluded range, so lone surrogates are dropped here.
            if (isLegalCodePoint(cp)) {
                builder.append(Character.toChars(cp));
            }
        }
        
        return builder.toString();
    }
    
    
    /**
     * @param cp an integer code point
     * @return true if the specified code point
     * is allowed in an XML document.
     */
    private static boolean isLegalCodePoint(final int cp) {
        // These are the ranges of the XML 1.0 Char production. Surrogates 0xD800-0xDFFF and
        // 0xFFFE-0xFFFF are excluded.
        return cp == 0x9 ||       // tab
               cp == 0xa ||       // newline
               cp == 0xd ||       // carriage return
               cp >= 0x20 &&      // space
                     cp <= 0xd7ff ||
               cp >= 0xe000 &&    // rest of the BMP after the surrogates
                     cp <= 0xfffd ||
               cp >= 0x10000 &&   // supplementary planes
                     cp <= 0x10ffff;
    }
    
    
    /**
     * @param s any string. This must not be null.
     * @return an array of the code points of the string
     */
    private static int[] toCodePointArray(String s) {
        if (s == null) {
            final String m = "Cannot convert null string to array";
            throw new IllegalArgumentException(m);
        }
        
        final int sLen = s.length();
        final int cpCount = s.codePointCount(0, sLen);
        
        final int[] result = new int[cpCount];
        
        // offset counts chars, not code points. A supplementary character such as an emoji takes
        // two chars, so "a" plus one emoji has length 3 but gives 2 entries.
        int offset = 0;
        for (int i = 0; i < cpCount; i++) {
            int cp = s.codePointAt(offset);
            result[i] = cp;
            offset += Character.charCount(cp);
        }
        
        return result;
    }
    
    
    /**
     * @see com.torrotix.air.vc.VCHelper#write(Object, java.io.OutputStream)
     */
    public void write(T persistent, OutputStream output) {
        // output is never closed here; the caller owns the stream. Every checked failure is
        // rethrown as a RuntimeException.
        try {
            
            Document document = toXML(persistent);
            
            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = factory.newTransformer();
            
            // Indent the output for readability
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            
            DOMSource source = new DOMSource(document);
            StreamResult result = new StreamResult(output);
            
            transformer.transform(source, result);
        }
        catch (ParserConfigurationException e) {
            throw new RuntimeException(
                    "Error writing XML for persistent " + persistent, e);
        }
        catch (TransformerConfigurationException e) {
            throw new RuntimeException("Error writing XML for persistent " + persistent, e);
        }
        catch (TransformerException e) {
            throw new RuntimeException("Error writing XML for persistent " + persistent, e);
        }
    }
    
    
    /**
     * @see com.torrotix.air.vc.VCHelper#restore(java.io.InputStream)
     */
    public T restore(InputStream input) {
        
        try {
            DocumentBuilder builder = DocumentBuilderHelper.getDocumentBuilder();
            return restore(builder.parse(input));
        }
        catch (ParserConfigurationException e) {
            throw new RuntimeException("Error reading from stored XML", e);
        }
        catch (IOException e) {
            throw new RuntimeException("Error reading from stored XML", e);
        }
        catch (SAXException e) {
            throw new RuntimeException("Error reading from stored XML", e);
        }
    }


    /**
     * @see com.torrotix.air.vc.VCHelper#restore(org.w3c.dom.Document)
     */
    public T restore(Document document) {
        T result = toObject(document);
        // A null result is turned into an exception, so restore never returns null.
        if (result == null) {
            throw new RuntimeException(
                    this.getClass().getName() + 
                    " returned a null object when converting from XML.");
        }
        return result;
    }


    /**
     * Will return null if the attribute is found to be empty.
     * @return nullable string
     */
    protected String getNullableStringAttribute(Element element, String name) {
        // DOM getAttribute returns "" for a missing attribute, so a missing attribute and an empty
        // one both give null.
        String resultString = element.getAttribute(name);
        if (resultString != null && resultString.isEmpty()) {
            resultString = null;
        }
        return resultString;
    }
    
    
    /**
     * Will parse a UUID from the attribute
     */
    protected UUID getUUIDAttribute(Element element, String name) {
        String resultString = element.getAttribute(name);
        UUID result = null;
        if (resultString != null && !resultString.isEmpty()) {
            // A non-empty value that is not a UUID throws IllegalArgumentException. A missing or
            // empty value gives null.
            result = UUID.fromString(resultString);
        }
        return result;
    }
    
    
    /**
     * Will parse a Boolean from the attribute
     * @return a Boolean 
     */
    protected Boolean getBooleanAttribute(Element element, String name) {
        String resultString = element.getAttribute(name);
        Boolean result = null;
        if (resultString != null && !resultString.isEmpty()) {
            // Any non-empty value other than "true", in any letter case, gives Boolean.FALSE
            // rather than null.
            result = Boolean.valueOf(resultString);
        }
        return result;
    }
    
    
    /**
     * Will parse a Long from the attribute
     * @return a Long 
     */
    protected Long getLongAttribute(Element element, String name) {
        String resultString = element.getAttribute(name);
        Long result = null;
        if (resultString != null && !resultString.isEmpty()) {
            // Non-numeric or out-of-range text throws NumberFormatException. A missing or empty
            // value gives null.
            result = Long.valueOf(resultString);
        }
        return result;
    }
    
    
    /**
     * Will parse an Integer from the attribute
     * @return an Integer 
     */
    protected Integer getIntegerAttribute(Element element, String name) throws NumberFormatException {
        String resultString = element.getAttribute(name);
        Integer result = null;
        if (resultString != null && !resultString.isEmpty()) {
            result = Integer.valueOf(resultString);
        }
        return result;
    }
}
