/*
 * Describes schema version 1 of the plugin document by giving its version number, namespace and
 * validator; no translator is supplied, so nothing is returned for moving documents to another
 * version.
 */
package com.torrotix.air.plugin.server.validation.ubuild;

import com.torrotix.air.plugin_command.schema_migration.SchemaVersionDescriptor;
import com.torrotix.air.plugin_command.schema_migration.SchemaVersionDocTranslator;
import com.torrotix.air.plugin_command.schema_migration.SchemaVersionDocValidator;

public class UBuildV1SchemaVersionDescriptor extends SchemaVersionDescriptor {
    
    public int getVersion() {
        return 1;
    }
    
    public String getNamespaceUrl() {
        // Reuses the validator's constant so the namespace this version reports and the one its
        // validator lists cannot drift apart.
        return UBuildV1SchemaVersionDocValidator.SCHEMA_NAMESPACE;
    }
    
    public SchemaVersionDocValidator getDocValidator() {
        return new UBuildV1SchemaVersionDocValidator();
    }
    
    public SchemaVersionDocTranslator getDocVersionTranslator() {
        return null;
    }
    
}
