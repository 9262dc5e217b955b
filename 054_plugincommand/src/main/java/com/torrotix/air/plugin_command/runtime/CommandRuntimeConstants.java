/*
 * Holds shared string constants for the plugin command runtime: property keys, a default list of
 * file extensions for transcoding, and the default encoding name.
 */
package com.torrotix.air.plugin_command.runtime;

public class CommandRuntimeConstants {
    
    private CommandRuntimeConstants() {
        
    }
    
    public static final String PLUGIN_TRANSCODE_EXTENSIONS_PROP = "plugin.transcode.extensions";
    /**
     * Comma-separated file extensions without leading dots.
     */
    public static final String PLUGIN_TRANSCODE_EXTENSIONS_DEFAULT = "groovy,txt,py,cmd,bat,conf,cmd,sh,gvy,pl,rb";
    public static final String SYSTEM_ENCODING_PROP = "system.default.encoding";
    public static final String SUPPRESS_ILLEGAL_REFLECTIVE_ACCESS_WARNINGS = "suppress.illegalReflectiveAccessWarnings";
    public static final String DEFAULT_ENCODING = "UTF-8";

}
