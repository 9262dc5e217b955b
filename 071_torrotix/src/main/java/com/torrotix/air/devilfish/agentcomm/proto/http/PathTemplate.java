package com.torrotix.air.devilfish.agentcomm.proto.http;

/**
 * The path of an ApiPath with its placeholders (AGENT_ID, RELAY_ID, COMMAND_ID), filled in to
 * build a request URL.
 */
public class PathTemplate {
    private final String template;

    public PathTemplate(String template) {
        this.template = template;
    }

    /** The path as is, for templates without a placeholder. */
    public String getPath() {
        return template;
    }

    /** The path with the placeholder replaced by the text of value (an id or UUID). */
    public String getPath(String placeholder, Object value) {
        return template.replace(placeholder, value.toString());
    }
}
