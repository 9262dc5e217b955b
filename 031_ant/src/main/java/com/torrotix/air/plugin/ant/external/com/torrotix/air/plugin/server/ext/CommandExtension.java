/*
 * An Extension that pairs a command type with an optional validation script, both fixed at
 * construction. apiEquals compares only the type, so two command extensions with different scripts
 * still count as API-equal.
 */
package com.torrotix.air.plugin.ant.external.com.torrotix.air.plugin.server.ext;

import com.torrotix.air.plugin.ant.external.com.torrotix.air.plugin_command.Extension;
import com.torrotix.air.plugin.ant.external.org.apache.commons.lang.ObjectUtils;

/**
 * Represents any extension declarations found in a plugin command descriptor.
 */
public class CommandExtension
implements Extension {
    private final PluginCommandType type;
    private final ValidationScript validationScript;
    
    public CommandExtension(PluginCommandType type, ValidationScript validationScript) {
        this.type = type;
        this.validationScript = validationScript;
    }
    
    public PluginCommandType getType() {
        return type;
    }
    
    public ValidationScript getValidationScript() {
        return validationScript;
    }
    
    @Override
    public boolean apiEquals(Extension extension) {
        boolean apiEquals = true;
        // Any Extension that is not a CommandExtension, including null, leaves the result true.
        if (extension instanceof CommandExtension) {
            CommandExtension commandExtension = (CommandExtension) extension;
            // ObjectUtils.equals is null-safe: two null types are equal, and one null type is
            // unequal to a non-null one.
            apiEquals = ObjectUtils.equals(type, commandExtension.type);
        }
        return apiEquals;
    }
}
