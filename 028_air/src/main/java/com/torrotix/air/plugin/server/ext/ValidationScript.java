package com.torrotix.air.plugin.server.ext;

import org.apache.commons.lang.StringUtils;

/**
 * Validation script details.
 *
 */
public class ValidationScript {
    
    private final String language;
    
    private final String scriptContent;
    
    /**
     * Constructor.
     * 
     * @param language the script language
     * @param scriptContent the script content
     * @throws IllegalArgumentException when language or scriptContent are null or empty
     */
    public ValidationScript(String language, String scriptContent) {
        // isEmpty rejects only null and ""; a whitespace-only language or content is accepted.
        if (StringUtils.isEmpty(language)) {
            throw new IllegalArgumentException("language is required for validation script");
        }
        if (StringUtils.isEmpty(scriptContent)) {
            throw new IllegalArgumentException("script content is required for validation script");
        }
        
        // Both fields are final with no setters, so a constructed script always holds non-empty
        // values.
        this.language = language;
        this.scriptContent = scriptContent;
    }

    /**
     * @return the language
     */
    public String getLanguage() {
        return this.language;
    }

    /**
     * @return the scriptContent
     */
    public String getScriptContent() {
        return this.scriptContent;
    }
}
