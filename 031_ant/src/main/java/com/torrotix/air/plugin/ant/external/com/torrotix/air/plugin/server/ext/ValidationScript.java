/*
 * Immutable pair of a script language and its script text. The constructor rejects null or empty
 * values for both, so any constructed instance has both set.
 */
package com.torrotix.air.plugin.ant.external.com.torrotix.air.plugin.server.ext;

import com.torrotix.air.plugin.ant.external.org.apache.commons.lang.StringUtils;

public class ValidationScript {
    private final String language;
    private final String scriptContent;

    public ValidationScript(String language, String scriptContent) {
        // StringUtils.isEmpty is true only for null and ""; a string of spaces passes this check.
        if (StringUtils.isEmpty(language)) {
            throw new IllegalArgumentException(
                    "language is required for validation script");
        }
        if (StringUtils.isEmpty(scriptContent)) {
            throw new IllegalArgumentException(
                    "script content is required for validation script");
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
