/*
 * Validates a plugin zip: its plugin.xml is checked and transformed by a schema document
 * validator, then each file and path attribute it references is confirmed to exist inside the
 * archive. Failures other than IO and schema errors are wrapped as SchemaValidationException, and
 * the zip is closed on every exit, whether or not validation succeeded.
 */
package com.torrotix.air.plugin_command.validation;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.air.plugin_command.schema_migration.SchemaDocValidator;
import com.torrotix.air.plugin_command.schema_migration.SchemaValidationException;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipFile;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;

public class PluginZipValidator {
    
    private final SchemaDocValidator pluginXmlValidator;
    
    public PluginZipValidator() {
        this(new PluginCommandValidator());
    }
    
    public PluginZipValidator(SchemaDocValidator pluginXmlValidator) {
        this.pluginXmlValidator = pluginXmlValidator;
    }
    
    public Document validateAndTransform(ZipFile pluginZipFile) throws IOException, SchemaValidationException, XPathExpressionException, DOMException {
        Document pluginXmlDoc = null;
        try {
            // If plugin.xml is absent, getEntry returns null and any non-IO exception from
            // getInputStream is wrapped by the catch-all below.
            InputStream pluginXmlInput = pluginZipFile.getInputStream(pluginZipFile.getEntry("plugin.xml"));
            pluginXmlDoc = pluginXmlValidator.validateAndTransform(pluginXmlInput);
    
            // as this class deals in plain xpath strings, switch DOM back to non-namespace
            Document namespaceUnawareDoc = DOMUtils.loadDocument(DOMUtils.documentToString(pluginXmlDoc));
            
            PluginCommandPathValidator commandPathValidator = new PluginCommandPathValidator(pluginZipFile);
            try {
                // Each check throws on its first failing attribute group, so later groups go
                // unchecked once one fails; the transformed document, not this reparsed copy, is
                // returned.
                commandPathValidator.assertRelativeFilesExist(namespaceUnawareDoc, "//validation/@file", "validation");
                commandPathValidator.assertRelativeFilesExist(namespaceUnawareDoc, "//command/@file", "command");
                commandPathValidator.assertRelativeFilesExist(namespaceUnawareDoc, "//command/arg/@file",
                        "argument");
                commandPathValidator.assertRelativePathFilesExist(namespaceUnawareDoc, "//command/arg/@path",
                        "argument");
                commandPathValidator.assertRelativeFilesExist(namespaceUnawareDoc, "//env/@file",
                        "environment");
                commandPathValidator.assertRelativePathFilesExist(namespaceUnawareDoc, "//env/@path",
                        "environment");
            }
            catch (XPathExpressionException e) {
                throw new SchemaValidationException(e);
            }
        }
        catch (SchemaValidationException e) {
            // Rethrown unchanged so the catch-all below does not wrap them a second time.
            throw e;
        }
        catch (IOException e) {
            throw e;
        }
        catch (Exception e) {
            throw new SchemaValidationException(e);
        }
        finally {
            // After this returns the caller can no longer read the zip, though the returned DOM
            // stays usable.
            pluginZipFile.close();
        }
        return pluginXmlDoc;
    }
}
