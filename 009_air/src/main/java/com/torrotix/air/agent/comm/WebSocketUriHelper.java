package com.torrotix.air.agent.comm;

import com.torrotix.air.agentrelay.WebAgentCommConfigException;

import java.util.Locale;

/**
 * A URL setting is one URL or "random:(url1, url2, ...)", a list the agent picks from.
 */
public class WebSocketUriHelper {
    private static final String RANDOM_SCHEME_PREFIX = "random:(";
    private static final String RANDOM_SCHEME_SUFFIX = ")";

    public boolean isRandomURLScheme(String uri) {
        return uri.toLowerCase(Locale.US).startsWith(RANDOM_SCHEME_PREFIX);
    }

    /**
     * The list inside "random:(...)", or the setting itself when it is one URL.
     *
     * @throws WebAgentCommConfigException when the closing ')' is missing
     */
    public String stripRandomURLScheme(String uri, String baseMessage) {
        if (isRandomURLScheme(uri)) {
            uri = uri.substring(RANDOM_SCHEME_PREFIX.length());
            if (!uri.endsWith(RANDOM_SCHEME_SUFFIX)) {
                throw new WebAgentCommConfigException(baseMessage + ": missing final '" + RANDOM_SCHEME_SUFFIX + "'");
            }
            uri = uri.substring(0, uri.length() - RANDOM_SCHEME_SUFFIX.length());
        }
        return uri;
    }
}
