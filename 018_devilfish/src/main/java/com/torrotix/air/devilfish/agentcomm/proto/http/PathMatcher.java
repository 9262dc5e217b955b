package com.torrotix.air.devilfish.agentcomm.proto.http;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.EndpointId;
import com.torrotix.air.devilfish.agentcomm.RelayId;

import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;

/**
 * Utility wrapper for a regex Matcher that is crafted for use in parsing API URL paths.
 */
public class PathMatcher {
    private final ApiPath apiPath;

    private final Matcher matcher;

    /**
     * Flag that indicates if <code>matches()</code> has been called yet.
     */
    private boolean matched;

    /**
     * Cached return value of the regex match.
     */
    private boolean matches;


    PathMatcher(ApiPath apiPath, Matcher matcher) {
        this.apiPath = Objects.requireNonNull(apiPath, "apiPath");
        this.matcher = Objects.requireNonNull(matcher, "matcher");
    }


    public ApiPath getApiPath() {
        return apiPath;
    }

    /**
     * Indicator of whether the path was a match for the API. The regex performance is enhanced by caching the return
     * value.
     */
    public boolean matches() {
        // The first call runs the regex and stores the result; later calls reuse it, so the
        // matcher is only evaluated once and its group state stays in place for the accessors
        // below.
        if (matched == false) {
            matches = matcher.matches();
            matched = true;
        }

        return matches;
    }


    /**
     * Gets the Agent ID from the API path.
     *
     * @throws IllegalStateException
     *             if the path does not match the API path
     */
    public AgentId getAgentId() {
        if (matches() == false) {
            throw new IllegalStateException("path does not match");
        }

        // Every ID accessor reads capturing group 1, so which ID kind is returned depends only on
        // the pattern this matcher was built from.
        return new AgentId(matcher.group(1));
    }

    /**
     * Gets the Relay ID from the API path.
     *
     * @throws IllegalStateException
     *             if the path does not match the API path
     */
    public RelayId getRelayId() {
        if (matches() == false) {
            throw new IllegalStateException("path does not match");
        }

        return new RelayId(matcher.group(1));
    }

    /**
     * Gets the Command ID from the API path.
     *
     * @throws IllegalStateException
     *             if the path does not match the API path
     */
    public UUID getCommandId() {
        if (matches() == false) {
            throw new IllegalStateException("path does not match");
        }

        // UUID.fromString throws IllegalArgumentException if the captured text is not in UUID
        // form, even though the path matched.
        return UUID.fromString(matcher.group(1));
    }

    /**
     * Utility to extract the URL identity, if one exists, from the API path.
     *
     * @return an EndpointId; or NULL if the path does not express the identity
     */
    EndpointId getUrlIdentity() {
        // Passes this matcher so the ApiPath can read its groups; paths without a URL identity
        // yield null rather than throwing.
        if (apiPath.isUrlIdentityAvailable()) {
            return apiPath.getUrlIdentity(this);
        }
        return null;
    }
}
