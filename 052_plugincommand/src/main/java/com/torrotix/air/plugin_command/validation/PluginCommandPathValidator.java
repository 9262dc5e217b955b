/*
 * Checks that file references in a parsed plugin XML document name entries inside the plugin zip.
 * Both assert methods evaluate an XPath, test each resulting value with isValidFileReference and
 * gather failures in a LinkedHashSet. That set keeps first-seen order and drops duplicates, and
 * any failures are thrown as one SchemaValidationException listing them. References containing
 * ${...} tokens and absolute paths pass without a zip lookup; every other reference must be "." or
 * an exact entry name.
 */
package com.torrotix.air.plugin_command.validation;

import com.torrotix.air.plugin_command.schema_migration.SchemaValidationException;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.xml.XPathUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PluginCommandPathValidator {

    /**
     * The zip is supplied by the caller, and this class only reads entries from it.
     */
    private final ZipFile pluginZipFile;

    public PluginCommandPathValidator(ZipFile pluginZipFile) {
        this.pluginZipFile = pluginZipFile;
    }

    /**
     * Each XPath value is treated as one file path. Missing values are reported as written, with
     * their tokens not collapsed.
     */
    public void assertRelativeFilesExist(Document document, String xpathStringExpression, String typeDescription)
            throws SchemaValidationException, XPathExpressionException {

        XPathUtils xpath = new XPathUtils();

        // run the given XPath as a String list
        Element rootElement = document.getDocumentElement();
        Set<String> missingFiles = new LinkedHashSet<String>();
        for (String filePath : xpath.getXPathTextList(rootElement, xpathStringExpression)) {
            // the zip contain the string as-is?
            boolean valid = isValidFileReference(collapseTokens(filePath));
            if (!valid) {
                missingFiles.add(filePath);
            }
        }

        if (!missingFiles.isEmpty()) {
            throw new SchemaValidationException("Plugin references non-existent " + typeDescription + " file(s) "
                    + Arrays.toString(missingFiles.toArray()));
        }
    }
    
    /**
     * Each XPath value is a list of paths split by parsePathElements. Missing elements are
     * reported in their split, token-collapsed form.
     */
    public void assertRelativePathFilesExist(Document doc, 
            String xpathStringExpression, String typeDescription) 
            throws SchemaValidationException, XPathExpressionException {
        
        XPathUtils xpath = new XPathUtils();
        Element rootElement = doc.getDocumentElement();
        
        Set<String> missingPathElements = new LinkedHashSet<String>();
        
        for (String pathRawValue : xpath.getXPathTextList(rootElement, xpathStringExpression)) {
            for (String fileName : parsePathElements(pathRawValue)) {
                boolean valid = isValidFileReference(fileName);
                if (!valid) {
                    missingPathElements.add(fileName);
                }
            }
        }
        
        if (!missingPathElements.isEmpty()) {
            throw new SchemaValidationException("Plugin references non-existent " + typeDescription + " file(s) "
                    + Arrays.toString(missingPathElements.toArray()));
        }
    }
    
    private List<String> parsePathElements(String path) {
        
        Set<String> pathElements = new LinkedHashSet<String>();
        
        // Collapsing first means a colon inside a token such as ${a:b} cannot split it. Example:
        // "lib/a.jar;C:\tools;${X}/b" becomes the tokens lib/a.jar, C, \tools and ${}/b.
        String[] tokens = collapseTokens(path).split("[:;]+");
        for (int i = 0; i < tokens.length; i++) {
            String pathElement = tokens[i];
            
            // need to check if the path element is a Windows drive
            // if so, merge with the next path element in the list
            if (pathElement.length() == 1 && Character.isLetter(pathElement.charAt(0))
                    && (i + 1 < tokens.length)) {
                String nextToken = tokens[i + 1];
                if (nextToken.startsWith("\\") || nextToken.startsWith("/")) {
                    // next token is a path element
                    pathElement = pathElement + ":" + nextToken;
                    // Skips the token that was just merged so it is not added a second time.
                    i++;
                }
            }
            pathElements.add(pathElement);
        }
        
        return new ArrayList<String>(pathElements);
    }
    
    private boolean isValidFileReference(String pathElement) {
        boolean result = false;
        boolean hasTokens = collapseTokens(pathElement).contains("${}");
        // The regex accepts a drive letter, a colon and a slash or backslash, as in "D:/x"; a bare
        // "D:" does not match.
        boolean isAbsolute = pathElement.startsWith("/") || pathElement.startsWith("\\")
                || pathElement.matches("^[a-zA-Z]:[\\\\/].*");
        if (hasTokens || isAbsolute) {
            result = true;
        }
        else {
            ZipEntry fileEntry = pluginZipFile.getEntry(pathElement);
            // getEntry needs the exact entry name. "." is accepted even though it has no entry.
            result = ".".equals(pathElement) || fileEntry != null;
        }
        return result;
    }
    
    /**
     * Collapse all tokens of the form ${...} to ${}.
     * 
     * @return the input, but with ${...} tokens replaced with just the ${}
     */
    protected String collapseTokens(String value) {
        // The pattern matches "${", any characters other than "}", then "}". So "${p}/bin" becomes
        // "${}/bin", while an unclosed "${a" is left unchanged.
        return value.replaceAll("\\$\\{[^}]*\\}", "\\${}");
    }

    protected InputStream getZipInputStream(String documentName) throws IOException {
        ZipEntry entry = pluginZipFile.getEntry(documentName);
        // Returns null when the entry is absent. Otherwise the caller receives an open stream and
        // must close it.
        return entry == null ? null : pluginZipFile.getInputStream(entry);
    }

    String loadZipDocument(String documentName) throws IOException {
        ZipEntry entry = pluginZipFile.getEntry(documentName);
        // Reads the whole entry as text, or returns null when the entry is absent.
        return entry == null ? null : IO.readText(IO.reader(pluginZipFile.getInputStream(entry)));
    }
}
