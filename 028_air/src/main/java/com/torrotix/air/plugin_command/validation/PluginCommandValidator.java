package com.torrotix.air.plugin_command.validation;

import com.torrotix.air.plugin_command.schema_migration.SchemaDocValidator;
import com.torrotix.air.plugin_command.schema_migration.SchemaVersionDescriptorChain;

/**
 * Validates a plugin.xml against the plugin schema the step runtime reads (plugin_v1.xsd).
 * Elements of other namespaces, such as the server extensions, are dropped first.
 */
public class PluginCommandValidator extends SchemaDocValidator {
    public static final String SCHEMA_NAMESPACE = "http://www.torrotix.com/PluginXMLSchema_v1";
    public static final String SCHEMA_FILE = "plugin_v1.xsd";

    public PluginCommandValidator() {
        super(new SchemaVersionDescriptorChain()
                .append(new V1SchemaVersionDescriptor(SCHEMA_NAMESPACE, SCHEMA_FILE)));
    }
}
