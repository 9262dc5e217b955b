package com.torrotix.air.plugin.server.ext;

import org.apache.commons.lang.ObjectUtils;
import com.torrotix.air.plugin_command.Extension;

/**
 * Data object for a command extension.
 *
 */
public class CommandExtension implements Extension {
    
    /** Command type */
    private final PluginCommandType type;
    
    /** Validation script */
    private final ValidationScript validationScript;
    
    /**
     * Constructor.
     * 
     * @param type the command type
     * @param validationScript the validation script
     */
    public CommandExtension(PluginCommandType type, ValidationScript validationScript) {
        this.type = type;
        this.validationScript = validationScript;
    }
    
    /**
     * @return the type
     */
    public PluginCommandType getType() {
        return this.type;
    }

    /**
     * @return the validationScript
     */
    public ValidationScript getValidationScript() {
        return this.validationScript;
    }

    /**
     * @see com.torrotix.air.plugin_command.Extension#apiEquals(com.torrotix.air.plugin_command.Extension)
     */
    @Override
    public boolean apiEquals(Extension extension) {
        // Starts true, so any extension that is not a CommandExtension, including null, counts as
        // API-equal.
        boolean apiEquals = true;
        if (extension instanceof CommandExtension) {
            CommandExtension commandExtension = (CommandExtension) extension;
            
            // check required values that a change would break comparability
            apiEquals = ObjectUtils.equals(this.type, commandExtension.type);
        }
        
        // Only the type is compared, so the validation script can change without breaking API
        // equality. Two null types count as equal.
        return apiEquals;
    }
}
