/*
 * Marks configuration errors found while reading agent-communication settings, keeping an optional
 * cause.
 */
package com.torrotix.air.agentrelay;

public class WebAgentCommConfigException extends ConfigException {
    private static final long serialVersionUID = 1L;

    public WebAgentCommConfigException(String message, Throwable cause) {
        super(message, cause);
    }

    public WebAgentCommConfigException(String message) {
        super(message);
    }

}
