/*
 * Validates upgrade documents by giving the parent validator a descriptor chain that pairs the
 * upgrade namespace with upgrade_v1.xsd.
 */
package com.torrotix.air.plugin_command.validation;

import com.torrotix.air.plugin_command.schema_migration.SchemaDocValidator;
import com.torrotix.air.plugin_command.schema_migration.SchemaVersionDescriptorChain;

/**
 * Validates a plugin's upgrade.xml against upgrade_v1.xsd.
 */
public class PluginUpgradeValidator extends SchemaDocValidator {
    public static final String SCHEMA_NAMESPACE = "http://www.torrotix.com/UpgradeXMLSchema_v1";
    public static final String SCHEMA_FILE = "upgrade_v1.xsd";

    public PluginUpgradeValidator() {
        // The chain holds only this one version-1 descriptor.
        super(new SchemaVersionDescriptorChain()
                .append(new V1SchemaVersionDescriptor(SCHEMA_NAMESPACE, SCHEMA_FILE)));
    }
}
