/*
 * Pairs a source-plugin command type with an optional validation script, both fixed at
 * construction, and compares extensions by command type alone.
 */
package com.torrotix.air.plugin.server.ext.ubuild;

import com.torrotix.air.plugin_command.Extension;

import org.apache.commons.lang.ObjectUtils;

public class CommandExtension implements Extension {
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
    
    public boolean apiEquals(Extension extension) {
        // Starts as true, so a null or non-CommandExtension argument counts as equal; otherwise
        // the types must match (two nulls match) and validation scripts are ignored.
        boolean apiEquals = true;
        
        if (extension instanceof CommandExtension) {
            CommandExtension commandExtension = (CommandExtension)extension;
            
            apiEquals = ObjectUtils.equals(type, commandExtension.type);
        }
        
        return apiEquals;
    }
}
