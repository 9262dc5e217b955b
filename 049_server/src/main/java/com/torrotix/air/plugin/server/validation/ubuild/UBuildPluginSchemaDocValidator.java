/*
 * Registers the schema versions that plugin.xml documents are checked against, with one version in
 * the chain; the base validator does the checking itself.
 */
package com.torrotix.air.plugin.server.validation.ubuild;

import com.torrotix.air.plugin_command.schema_migration.SchemaDocValidator;
import com.torrotix.air.plugin_command.schema_migration.SchemaVersionDescriptorChain;

public class UBuildPluginSchemaDocValidator extends SchemaDocValidator {
    public static final String HANDLER_DESCRIPTOR_FILE = "plugin.xml";
    
    public UBuildPluginSchemaDocValidator() {
        // The chain holds only version 1.
        super(new SchemaVersionDescriptorChain().
                append(new UBuildV1SchemaVersionDescriptor()));
    }
    
}
