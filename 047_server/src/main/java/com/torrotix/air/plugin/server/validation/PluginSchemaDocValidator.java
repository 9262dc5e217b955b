package com.torrotix.air.plugin.server.validation;

import com.torrotix.air.plugin_command.schema_migration.SchemaDocValidator;
import com.torrotix.air.plugin_command.schema_migration.SchemaVersionDescriptorChain;

/**
 * SchemaDocValidator implementation for Plugins.
 * It fails with SchemaValidationException if it finds any Schema
 * compliance errors in the doc.
 */
public class PluginSchemaDocValidator extends SchemaDocValidator {
    /**
     * If we're getting a Plugin ZIP file, and we want to get the
     * handler descriptor file as an InputStream
     * or as a Document, then we use this as the filename for the getter.
     */
    public static final String HANDLER_DESCRIPTOR_FILE = "plugin.xml"; //$NON-NLS-1$
    
    /**
     * The chain holds only the version 1 descriptor, which supplies no translator. Documents are
     * therefore validated against version 1 as they are, with no migration.
     */
    public PluginSchemaDocValidator() {
        super(new SchemaVersionDescriptorChain()
                .append(new UDV1PluginServerSchemaVersionDescriptor()));
    }
}
