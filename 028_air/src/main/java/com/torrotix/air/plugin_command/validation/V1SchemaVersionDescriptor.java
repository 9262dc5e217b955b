/*
 * Describes one schema version, always numbered 1, from a namespace and XSD file name the caller
 * supplies. Its validator checks documents against exactly that namespace and that file, and it
 * offers no translator.
 */
package com.torrotix.air.plugin_command.validation;

import com.torrotix.air.plugin_command.schema_migration.SchemaVersionDescriptor;
import com.torrotix.air.plugin_command.schema_migration.SchemaVersionDocTranslator;
import com.torrotix.air.plugin_command.schema_migration.SchemaVersionDocValidator;

import java.util.Collections;
import java.util.List;

/**
 * Version 1, the only version, of a document schema: one namespace and one XSD that lies beside
 * this class on the class path.
 */
class V1SchemaVersionDescriptor extends SchemaVersionDescriptor {
    private final String namespaceUrl;
    private final String schemaFile;

    V1SchemaVersionDescriptor(String namespaceUrl, String schemaFile) {
        this.namespaceUrl = namespaceUrl;
        this.schemaFile = schemaFile;
    }

    @Override
    public int getVersion() {
        // The number is fixed whatever namespace or file the instance is built with.
        return 1;
    }

    @Override
    public String getNamespaceUrl() {
        return namespaceUrl;
    }

    @Override
    public SchemaVersionDocValidator getDocValidator() {
        // Each call builds a new validator whose two lists read this descriptor's fields, so each
        // list holds exactly one entry.
        return new SchemaVersionDocValidator() {
            @Override
            protected List<String> getSchemaNamespaceURIs() {
                return Collections.singletonList(namespaceUrl);
            }

            @Override
            protected List<String> getSchemaFileNames() {
                return Collections.singletonList(schemaFile);
            }
        };
    }

    @Override
    public SchemaVersionDocTranslator getDocVersionTranslator() {
        // no older version to translate from
        return null;
    }
}
