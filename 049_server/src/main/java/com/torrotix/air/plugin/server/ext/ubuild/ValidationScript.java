/*
 * Immutable pair of a script language and its content, held by command extensions and property
 * groups.
 */
package com.torrotix.air.plugin.server.ext.ubuild;

import org.apache.commons.lang.StringUtils;

public class ValidationScript {
    private final String language;
    private final String scriptContent;
    
    public ValidationScript(String language, String scriptContent) {
        // A null or zero-length language throws; whitespace-only text passes, and the script
        // content is never checked.
        if (StringUtils.isEmpty(language)) {
            throw new IllegalArgumentException("language is required for validation script");
        }
        this.language = language;
        this.scriptContent = scriptContent;
    }
    
    public String getLanguage() {
        return language;
    }
    
    public String getScriptContent() {
        return scriptContent;
    }
}
