/*
 * Checks that file references pulled from a plugin DOM by XPath exist as entries in the plugin's
 * zip archive. Single-file checks test each XPath text value whole, while path checks first split
 * a value into path elements. Both collapse ${...} tokens, accept tokened or absolute references
 * unchecked, and throw one SchemaValidationException naming every missing reference in first-seen
 * order. The zip is never closed here, so its owner must keep it open until the checks finish.
 */
package com.torrotix.air.plugin_command.validation;

import com.torrotix.commons.util.IO;
import com.torrotix.commons.xml.XPathUtils;
import com.torrotix.air.plugin_command.schema_migration.SchemaValidationException;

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
    private final ZipFile pluginZipFile;
    
    public PluginCommandPathValidator(ZipFile pluginZipFile) {
        this.pluginZipFile = pluginZipFile;
    }

    public void assertRelativeFilesExist(Document document,
            String xpathStringExpression, String typeDescription)
            throws SchemaValidationException, XPathExpressionException {
        XPathUtils xpath = new XPathUtils();
        Element rootElement = document.getDocumentElement();
        
        Set<String> missingFiles = new LinkedHashSet<String>();
        List<String> paths = xpath.getXPathTextList(rootElement, xpathStringExpression);
        for (String filePath : paths) {
            // Only the collapsed form is checked; the raw value is what gets reported, and the set
            // drops repeats.
            boolean valid = isValidFileReference(collapseTokens(filePath));
            if (!valid) {
                missingFiles.add(filePath);
            }
        }
        
        if (!missingFiles.isEmpty()) {
            throw new SchemaValidationException("Plugin references non-existent " + typeDescription + " file(s) " + Arrays.toString(missingFiles.toArray()));
        }
    }
    
    public void assertRelativePathFilesExist(Document doc, String xpathStringExpression, String typeDescription)
            throws SchemaValidationException, XPathExpressionException {
        XPathUtils xpath = new XPathUtils();
        Element rootElement = doc.getDocumentElement();
        
        Set<String> missingPathElements = new LinkedHashSet<String>();
        List<String> paths = xpath.getXPathTextList(rootElement, xpathStringExpression);
        for (String pathRawValue : paths) {
            // Missing entries are recorded per path element, so the message names elements rather
            // than the whole attribute.
            for (String fileName : parsePathElements(pathRawValue)) {
                boolean valid = isValidFileReference(fileName);
                if (!valid) {
                    missingPathElements.add(fileName);
                }
            }
        }
        
        if (!missingPathElements.isEmpty()) {
            throw new SchemaValidationException("Plugin references non-existent " + typeDescription + " file(s) " + Arrays.toString(missingPathElements.toArray()));
        }
    }
    
    private List<String> parsePathElements(String path) {
        Set<String> pathElements = new LinkedHashSet<String>();

        // Collapsing first keeps a colon inside ${a:b} from splitting; 'lib/a.jar:C:\x.jar;;b'
        // then yields lib/a.jar, C, \x.jar and b, and the drive letter is rejoined below.
        String[] tokens = collapseTokens(path).split("[:;]+");
        for (int i = 0; i < tokens.length; i++) {
            String pathElement = tokens[i];
            // a single letter followed by a rooted token is a Windows drive letter split off by the ':'
            if (pathElement.length() == 1 && Character.isLetter(pathElement.charAt(0)) && i + 1 < tokens.length) {
                String nextToken = tokens[i + 1];
                if (nextToken.startsWith("\\") || nextToken.startsWith("/")) {
                    pathElement = pathElement + ":" + nextToken;
                    // Skips the consumed token so it is not added again as its own element.
                    i++;
                }
            }
            pathElements.add(pathElement);
        }
        
        return new ArrayList<String>(pathElements);
    }

    private boolean isValidFileReference(String pathElement) {
        boolean result;
        // check for use of a token
        boolean hasTokens = collapseTokens(pathElement).contains("${}");
        // 'C:/x' and '\x' count as absolute, but 'C:x' does not and is looked up in the zip.
        boolean isAbsolute = pathElement.startsWith("/") || pathElement.startsWith("\\")
                || pathElement.matches("^[a-zA-Z]:[\\\\/].*");
        if (hasTokens || isAbsolute) {
            // token based paths can not be verified, any absolute path is not going to exist
            result = true;
        }
        else {
            ZipEntry fileEntry = pluginZipFile.getEntry(pathElement);
            // '.' passes as the plugin root without any entry; any other name must match an entry
            // name exactly.
            result = ".".equals(pathElement) || fileEntry != null;
        }
        return result;
    }

    /**
     * <p>Collapses patterns of ${...} to ${} present in the provided argument.</p>
     * 
     * @param value The string value to process
     * @return The processed string
     */
    protected String collapseTokens(String value) {
        // For example '${HOME}/bin/${x}' becomes '${}/bin/${}'; '$' is escaped because replaceAll
        // treats it as a group reference.
        return value.replaceAll("\\$\\{[^}]*\\}", "\\${}");
    }
    
    /**
     * Returns null rather than throwing when the entry is absent; the caller must close the
     * returned stream.
     */
    protected InputStream getZipInputStream(String documentName) throws IOException {
        ZipEntry entry = pluginZipFile.getEntry(documentName);
        if (entry == null){
            return null;
        }
        return pluginZipFile.getInputStream(entry);
    }

    String loadZipDocument(String documentName) throws IOException {
        ZipEntry entry = pluginZipFile.getEntry(documentName);
        // Returns null for an absent entry, otherwise the entry's whole text.
        return entry == null ? null : IO.readText(IO.reader(pluginZipFile.getInputStream(entry)));
    }
}
