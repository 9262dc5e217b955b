/*
 * Describes version 1 of the plugin server descriptor schema by giving its version number and
 * namespace URL. Each call to getDocValidator returns a new
 * UDV1PluginServerSchemaVersionDocValidator, and no translator to other versions is supplied.
 */
package com.torrotix.air.plugin.server.validation;

import com.torrotix.air.plugin_command.schema_migration.SchemaVersionDescriptor;
import com.torrotix.air.plugin_command.schema_migration.SchemaVersionDocTranslator;
import com.torrotix.air.plugin_command.schema_migration.SchemaVersionDocValidator;

public class UDV1PluginServerSchemaVersionDescriptor extends SchemaVersionDescriptor {
    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public String getNamespaceUrl() {
        // This URL is the same string as SCHEMA_NAMESPACE in the doc validator, which is the core
        // namespace rather than the extension one.
        return "http://www.torrotix.com/PluginXMLSchema_v1"; //$NON-NLS-1$
    }
    
    @Override
    public SchemaVersionDocValidator getDocValidator() {
        return new UDV1PluginServerSchemaVersionDocValidator();
    }
    
    @Override
    public SchemaVersionDocTranslator getDocVersionTranslator() {
        // No translations supported from the Schema.
        return null;
    }
}
