/*
 * Describes schema version 1 by its number, a namespace taken from the validator's constant and a
 * document validator. getDocVersionTranslator returns null, so this version offers no translator.
 */
package com.torrotix.air.plugin.ant.external.com.torrotix.air.plugin.server.validation;

import com.torrotix.air.plugin.ant.external.com.torrotix.air.plugin_command.schema_migration.SchemaVersionDescriptor;
import com.torrotix.air.plugin.ant.external.com.torrotix.air.plugin_command.schema_migration.SchemaVersionDocTranslator;
import com.torrotix.air.plugin.ant.external.com.torrotix.air.plugin_command.schema_migration.SchemaVersionDocValidator;

public class UDV1PluginServerSchemaVersionDescriptor 
extends SchemaVersionDescriptor {

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public String getNamespaceUrl() {
        return UDV1PluginServerSchemaVersionDocValidator.SCHEMA_NAMESPACE;
    }

    @Override
    public SchemaVersionDocValidator getDocValidator() {
        // Each call builds a new validator instead of sharing one instance.
        return new UDV1PluginServerSchemaVersionDocValidator();
    }

    @Override
    public SchemaVersionDocTranslator getDocVersionTranslator() {
        return null;
    }
}
