package com.torrotix.commons.scripting;

import org.apache.log4j.Logger;

/**
 * Utility methods for dealing with inline scripts.  This is set up as a singleton.
 */
public class InlineScriptHelper {
    
    // ==========================================================================
    // Class Members
    // ==========================================================================
    private static final Logger log = Logger.getLogger(InlineScriptHelper.class.getName());
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static InlineScriptHelper instance = new InlineScriptHelper();
    
    // ==========================================================================
    // Class Methods
    // ==========================================================================
    public static InlineScriptHelper getInstance() {
        return instance;
    }
    
    // ==========================================================================
    // Private Constructor
    // ==========================================================================
    private InlineScriptHelper() { }
    
    // ==========================================================================
    // Instance Methods
    // ==========================================================================
    /**
     * Constructs a ScriptMetaData object from a string.
     * 
     * @param script
     * 
     * @return a populated ScriptMetaData object or null if script doesn't start with ${bsh:, ${gvy:, or end with }
     */
    protected ScriptMetaData createScriptMetaData(String script) {
        ScriptMetaData metaData = null;
        if (script != null) {
           // The last "}" closes the expression. A "\}" inside the body is unescaped to "}" only
           // after stripping, so "${bsh:a\}}" yields "a}".
           if (script.startsWith("${bsh:") && script.endsWith("}")) {
               String cleaned = stripBrackets(script).replace("\\}","}");
               metaData = new ScriptMetaData(null, null, ScriptLanguage.BEANSHELL, cleaned);
           } else if (script.startsWith("${gvy:") && script.endsWith("}")) {
                String cleaned = stripBrackets(script).replace("\\}","}");
                metaData = new ScriptMetaData(null, null, ScriptLanguage.GROOVY, cleaned);
           } else {
               // Null or unmatched input gives null rather than an exception. Text with a "${gvy:"
               // prefix is also accepted above.
               log.debug("Did not evaluate script because the script was not in ${bsh:<script>} format.  Script: " + script);
           }
        }
        
        return metaData;
    }
    
    protected String stripBrackets(String script) {
        // Both accepted prefixes are 6 characters, so "${bsh:x+1}" becomes "x+1".
        return script.substring(6, script.length() - 1);
    }
}
