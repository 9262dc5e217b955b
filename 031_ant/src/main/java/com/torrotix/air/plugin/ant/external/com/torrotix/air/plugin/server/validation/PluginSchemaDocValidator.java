/*
 * Configures a schema document validator whose version chain holds just the version 1 descriptor,
 * so documents are checked against that version's schemas. It also publishes the descriptor file
 * name plugin.xml as a constant.
 */
package com.torrotix.air.plugin.ant.external.com.torrotix.air.plugin.server.validation;

import com.torrotix.air.plugin.ant.external.com.torrotix.air.plugin_command.schema_migration.SchemaDocValidator;
import com.torrotix.air.plugin.ant.external.com.torrotix.air.plugin_command.schema_migration.SchemaVersionDescriptorChain;

public class PluginSchemaDocValidator extends SchemaDocValidator {

    //===========================================================================
    // Static Data
    //---------------------------------------------------------------------------
    public static final String HANDLER_DESCRIPTOR_FILE = "plugin.xml";
    
    
    //===========================================================================
    // Methods
    //---------------------------------------------------------------------------
    public PluginSchemaDocValidator() {
        // The chain is built and filled in one expression, and the result of append goes straight
        // to the superclass constructor.
        super(new SchemaVersionDescriptorChain()
                .append(new UDV1PluginServerSchemaVersionDescriptor())
        );
    }
}
