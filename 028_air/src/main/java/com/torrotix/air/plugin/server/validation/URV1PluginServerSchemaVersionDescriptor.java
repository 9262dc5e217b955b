/*
 * Describes version 1 of the plugin server XML schema: it reports version number 1, takes its
 * namespace from the matching validator's constant, and builds a new validator on each
 * getDocValidator call.
 */
package com.torrotix.air.plugin.server.validation;

import com.torrotix.air.plugin_command.schema_migration.SchemaVersionDescriptor;
import com.torrotix.air.plugin_command.schema_migration.SchemaVersionDocTranslator;
import com.torrotix.air.plugin_command.schema_migration.SchemaVersionDocValidator;

public class URV1PluginServerSchemaVersionDescriptor 
    extends SchemaVersionDescriptor {

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public String getNamespaceUrl() {
        return URV1PluginServerSchemaVersionDocValidator.SCHEMA_NAMESPACE;
    }

    @Override
    public SchemaVersionDocValidator getDocValidator() {
        return new URV1PluginServerSchemaVersionDocValidator();
    }

    @Override
    public SchemaVersionDocTranslator getDocVersionTranslator() {
        // No translator is supplied for this version; callers get null.
        return null;
    }
}
