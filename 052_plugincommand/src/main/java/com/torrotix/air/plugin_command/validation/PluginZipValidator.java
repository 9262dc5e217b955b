package com.torrotix.air.plugin_command.validation;

import com.torrotix.air.plugin_command.schema_migration.SchemaDocValidator;
import com.torrotix.air.plugin_command.schema_migration.SchemaValidationException;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;

/**
 * Validates plugin.xml against its schema, then checks that its file references resolve inside the
 * same zip.
 */
public class PluginZipValidator {

    private final SchemaDocValidator pluginXmlValidator;

    public PluginZipValidator() {
        this(new PluginCommandValidator());
    }

    public PluginZipValidator(SchemaDocValidator pluginXmlValidator) {
        this.pluginXmlValidator = pluginXmlValidator;
    }

    public Document validateAndTransform(ZipFile pluginZipFile) throws IOException,
            SchemaValidationException, XPathExpressionException, DOMException {
        /*
         * 1. extract the "plugin.xml" document from the zip
         * 2. validate that XML document against its schema
         * 3. query the plugin.xml document to find any contained file references
         * 4. verify that all file references within the plugin.xml document resolve to some path within the zip 
         */
        Document pluginXmlDoc = null;
        try {
            ZipEntry pluginXmlEntry = pluginZipFile.getEntry("plugin.xml");
            if (pluginXmlEntry == null) {
                throw new IOException("plugin.xml not found in plugin zip");
            }
            InputStream pluginXmlInput = pluginZipFile.getInputStream(pluginXmlEntry);
            // The path checks query the document returned by the validator, not the raw stream.
            pluginXmlDoc = pluginXmlValidator.validateAndTransform(pluginXmlInput);

            PluginCommandPathValidator commandPathValidator = new PluginCommandPathValidator(
                    pluginZipFile);
            try {
                // ensure relative file references exist for all validation, command, arg and env elements
                commandPathValidator.assertRelativeFilesExist(pluginXmlDoc, "//validation/@file", "validation");
                commandPathValidator.assertRelativeFilesExist(pluginXmlDoc, "//command/@file", "command");
                commandPathValidator.assertRelativeFilesExist(pluginXmlDoc, "//command/arg/@file", "argument");
                // Path attributes hold ':'- or ';'-separated lists, so they use the list-aware
                // check.
                commandPathValidator.assertRelativePathFilesExist(pluginXmlDoc, "//command/arg/@path", "argument");
                commandPathValidator.assertRelativeFilesExist(pluginXmlDoc, "//env/@file", "environment");
                commandPathValidator.assertRelativePathFilesExist(pluginXmlDoc, "//env/@path", "environment");
            }
            catch (XPathExpressionException e) {
                // Callers see a bad XPath as a validation failure rather than a separate exception
                // type.
                throw new SchemaValidationException(e);
            }
        }
        finally {
            // The zip is closed even on failure, so callers must not use it after this call. The
            // returned document is already parsed.
            pluginZipFile.close();
        }
        return pluginXmlDoc;
    }

}
