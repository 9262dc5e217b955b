package com.torrotix.air.devilfish.agentcomm.proto.http;

import com.torrotix.air.devilfish.agentcomm.EndpointId;

import io.netty.handler.codec.http.HttpMethod;

import java.util.UUID;

/**
 * Server side of the API paths: finds the ApiPath a request method and path match and hands the
 * call to the matching ApiPathHandler method.
 */
public class ApiPathHelper {
    private final PathMatcher matcher;

    /**
     * @param path the request path without query string
     */
    public ApiPathHelper(HttpMethod method, String path) {
        PathMatcher found = null;
        for (ApiPath p : ApiPath.getApiPaths()) {
            found = p.tryMatch(method, path);
            if (found != null) {
                break;
            }
        }
        this.matcher = found;
    }

    /** Null when no API path matches. */
    public ApiPath getApiPath() {
        return matcher == null ? null : matcher.getApiPath();
    }

    /** The agent or relay id in the path, null if the path has none. */
    public EndpointId getUrlIdentity() {
        return matcher == null ? null : matcher.getUrlIdentity();
    }

    public UUID getCommandId() {
        return matcher.getCommandId();
    }

    /**
     * Calls the handler method of the matched path.
     * @return false when no API path matched
     */
    public boolean handle(ApiPathHandler handler) throws Exception {
        if (matcher == null) {
            return false;
        }
        matcher.getApiPath().handle(this, handler);
        return true;
    }
}
