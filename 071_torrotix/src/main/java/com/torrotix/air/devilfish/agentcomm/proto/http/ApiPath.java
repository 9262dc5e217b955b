/*
 * Defines each HTTP endpoint of the agent API as a constant. Each constant pairs a method and a
 * URL template with a compiled regex, a request-size hint, an identity extractor and a set of
 * callers, and dispatches to one ApiPathHandler callback. Constructing a constant compiles its
 * template and appends it to a static list during class initialization, so getApiPaths lists the
 * constants in declaration order. tryMatch returns a PathMatcher only when both the method and the
 * whole path match. handle then forwards to the handler, passing the command UUID from
 * ApiPathHelper for command paths.
 */
package com.torrotix.air.devilfish.agentcomm.proto.http;

import com.torrotix.air.devilfish.agentcomm.EndpointId;
import com.torrotix.commons.util.StringUtil;

import io.netty.handler.codec.http.HttpMethod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public abstract class ApiPath {
    
    private static final Logger log = Logger.getLogger(ApiPath.class);
    
    /**
     * Must stay declared above the ApiPath constants. Static fields initialize top to bottom and
     * every constructor adds to this list, so declaring it later would leave it null and fail
     * class initialization.
     */
    private static final List<ApiPath> apiPaths = new ArrayList<ApiPath>();
    
    
    /**
     * These websocket paths are plain strings, not ApiPath instances, so they never appear in
     * getApiPaths or tryMatch.
     */
    public static final String AGENT_WEBSOCKET_PATH =
            "/agent-api/v1/wss/event";
    public static final String SERVER_WEBSOCKET_PATH =
            "/agent-api/v1/wss/server-event";
    public static final String RELAY_WEBSOCKET_PATH =
            "/agent-api/v1/wss/relay-event";
    
    
    /**
     * Expands placeholders into regex groups and anchors the result, so a path must match the
     * whole template rather than a prefix.
     */
    private static final Pattern compile(String template) {
        // Builds an 8-4-4-4-12 hyphenated UUID shape in which each X becomes a hex-digit class.
        // COMMAND_ID wraps it in one capture group.
        String uuid = "XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX".replace("X", "\\p{XDigit}");
        template = template.replace("COMMAND_ID", "(" + uuid + ")");
        // Agent IDs are at most 64 characters and may not start with
        // "server-" or "agentRelay-"; relay IDs are at most 75 characters
        // and must start with "agentRelay-".
        template = template.replace("AGENT_ID/", "((?=[^/]{1,64}/)(?!server-|agentRelay-)([^/]*))/");
        // Uses the same lookahead with a 75-character limit, and the agentRelay- prefix is
        // consumed as part of the captured ID.
        template = template.replace("RELAY_ID/", "((?=[^/]{1,75}/)(agentRelay-[^/]*))/");
        return Pattern.compile("^" + template + "$");
    }
    
    private static void registerApiPath(ApiPath apiPath) {
        apiPaths.add(apiPath);
    }
    
    
    
    /**
     * Whether a request to the path may carry a large body.
     */
    enum PossiblyLargeRequest {
        NO,
        YES
    }
    
    enum UsedBy {
        AGENT,
        RELAY,
        SERVER
    }
    
    /**
     * Strategy for reading the caller's endpoint identity out of a matched path. NONE marks paths
     * with no ID in the URL, so callers check isUrlIdentityAvailable before calling
     * getUrlIdentity.
     */
    interface UrlIdentity {
        UrlIdentity NONE = new UrlIdentity() {
            @Override
            public EndpointId getUrlIdentity(PathMatcher matcher) {
                // Reaching this means getUrlIdentity was called for a path that has no agent or
                // relay segment.
                throw new IllegalStateException();
            }
        };
        UrlIdentity AGENT_ID = new UrlIdentity() {
            @Override
            public EndpointId getUrlIdentity(PathMatcher matcher) {
                return matcher.getAgentId();
            }
        };
        UrlIdentity RELAY_ID = new UrlIdentity() {
            @Override
            public EndpointId getUrlIdentity(PathMatcher matcher) {
                return matcher.getRelayId();
            }
        };
        
        EndpointId getUrlIdentity(PathMatcher matcher);
    }
    
    
    /**
     * Read-only view over the live list, ordered by construction, which for the constants here is
     * declaration order.
     */
    static List<ApiPath> getApiPaths() {
        return Collections.unmodifiableList(apiPaths);
    }
    
    
    /**
     * Each constant is an anonymous subclass whose handle calls exactly one ApiPathHandler method.
     * Agent paths take their identity from the AGENT_ID segment.
     */
    public static final ApiPath GetCommands =
        new ApiPath(HttpMethod.GET, "/agent-api/v1/agents/AGENT_ID/commands",
                PossiblyLargeRequest.NO, UrlIdentity.AGENT_ID, UsedBy.AGENT) {
            @Override
            void handle(ApiPathHelper para, ApiPathHandler impl)
                    throws Exception {
                impl.onGetCommands();
            }
        };
    
    public static final ApiPath SetAgentProperties =
            new ApiPath(HttpMethod.POST, "/agent-api/v1/agents/AGENT_ID/properties",
                    PossiblyLargeRequest.NO, UrlIdentity.AGENT_ID, UsedBy.AGENT) {
                @Override
                void handle(ApiPathHelper para, ApiPathHandler impl)
                        throws Exception {
                    impl.onSetAgentProperties();
                }
            };
    
    public static final ApiPath SetCommTestResult =
            new ApiPath(HttpMethod.POST, "/agent-api/v1/agents/AGENT_ID/commtest",
                    PossiblyLargeRequest.NO, UrlIdentity.AGENT_ID, UsedBy.AGENT) {
                @Override
                void handle(ApiPathHelper para, ApiPathHandler impl)
                        throws Exception {
                    impl.onSetCommTestResult();
                }
            };

    public static final ApiPath SetRelayCommTestResult =
            new ApiPath(HttpMethod.POST, "/agent-api/v1/relays/RELAY_ID/commtest",
                    PossiblyLargeRequest.NO, UrlIdentity.RELAY_ID, UsedBy.RELAY) {
                @Override
                void handle(ApiPathHelper para, ApiPathHandler impl)
                        throws Exception {
                    impl.onSetRelayCommTestResult();
                }
            };
    
    /**
     * The three log uploads (agent, relay, command) are the only paths here flagged
     * PossiblyLargeRequest.YES.
     */
    public static final ApiPath SetAgentLog =
            new ApiPath(HttpMethod.POST, "/agent-api/v1/agents/AGENT_ID/log",
                    PossiblyLargeRequest.YES, UrlIdentity.AGENT_ID, UsedBy.AGENT) {
                @Override
                void handle(ApiPathHelper para, ApiPathHandler impl)
                        throws Exception {
                    impl.onSetAgentLog();
                }
            };
    
    public static final ApiPath SetRelayLog =
            new ApiPath(HttpMethod.POST, "/agent-api/v1/relays/RELAY_ID/log",
                    PossiblyLargeRequest.YES, UrlIdentity.RELAY_ID, UsedBy.RELAY) {
                @Override
                void handle(ApiPathHelper para, ApiPathHandler impl)
                        throws Exception {
                    impl.onSetRelayLog();
                }
            };
    
    /**
     * Command paths carry no agent or relay segment, so their identity is NONE, and handle passes
     * the UUID from para.getCommandId() instead of reading the matcher.
     */
    public static final ApiPath GetCommand =
            new ApiPath(HttpMethod.GET, "/agent-api/v1/commands/COMMAND_ID",
                    PossiblyLargeRequest.NO, UrlIdentity.NONE, UsedBy.AGENT) {
                @Override
                void handle(ApiPathHelper para, ApiPathHandler impl)
                        throws Exception {
                    impl.onGetCommand(para.getCommandId());
                }
            };
    
    public static final ApiPath SetCommandState =
            new ApiPath(HttpMethod.POST, "/agent-api/v1/commands/COMMAND_ID/state",
                    PossiblyLargeRequest.NO, UrlIdentity.NONE, UsedBy.AGENT) {
                @Override
                void handle(ApiPathHelper para, ApiPathHandler impl)
                        throws Exception {
                    impl.onSetCommandState(para.getCommandId());
                }
            };
    
    public static final ApiPath SetCommandOutcome =
            new ApiPath(HttpMethod.POST, "/agent-api/v1/commands/COMMAND_ID/outcome",
                    PossiblyLargeRequest.NO, UrlIdentity.NONE, UsedBy.AGENT) {
                @Override
                void handle(ApiPathHelper para, ApiPathHandler impl)
                        throws Exception {
                    impl.onSetCommandOutcome(para.getCommandId());
                }
            };
    
    public static final ApiPath SetLogStreamingMode =
            new ApiPath(HttpMethod.POST, "/agent-api/v1/commands/COMMAND_ID/log-streaming-mode",
                    PossiblyLargeRequest.NO, UrlIdentity.NONE, UsedBy.AGENT) {
                @Override
                void handle(ApiPathHelper para, ApiPathHandler impl)
                        throws Exception {
                    impl.onSetLogStreamingMode(para.getCommandId());
                }
            };
    
    public static final ApiPath SetCommandLog =
            new ApiPath(HttpMethod.POST, "/agent-api/v1/commands/COMMAND_ID/log",
                    PossiblyLargeRequest.YES, UrlIdentity.NONE, UsedBy.AGENT) {
                @Override
                void handle(ApiPathHelper para, ApiPathHandler impl)
                        throws Exception {
                    impl.onSetCommandLog(para.getCommandId());
                }
            };
    
    /**
     * Has no placeholder at all, so the compiled pattern is just the anchored literal path.
     */
    public static final ApiPath GetValidServer =
            new ApiPath(HttpMethod.GET, "/agent-api/v1/servers/proof-of-connection",
                    PossiblyLargeRequest.NO, UrlIdentity.NONE, UsedBy.AGENT) {
                @Override
                void handle(ApiPathHelper para, ApiPathHandler impl)
                        throws Exception {
                    impl.onGetValidServer();
                }
            };
    
    
    private final HttpMethod method;
    private final Pattern pattern;
    private final String template;
    private final PossiblyLargeRequest possiblyLargeRequest;
    private final UrlIdentity urlIdentity;
    private final Set<UsedBy> usedBy;
    
    
    /**
     * Each field is assigned before its null check. A throw aborts construction before
     * registerApiPath runs, so a half-built path never reaches the list.
     */
    ApiPath(
            HttpMethod method,
            String template,
            PossiblyLargeRequest possiblyLargeRequest,
            UrlIdentity urlIdentity,
            UsedBy firstUsedBy,
            UsedBy... otherUsedBy) {
        
        this.method = method;
        if (method == null) {
            throw new NullPointerException();
        }
        this.template = template;
        if (template == null) {
            throw new NullPointerException();
        }
        this.possiblyLargeRequest = possiblyLargeRequest;
        if (possiblyLargeRequest == null) {
            throw new NullPointerException();
        }
        this.urlIdentity = urlIdentity;
        if (urlIdentity == null) {
            throw new NullPointerException();
        }
        // EnumSet.of throws NullPointerException for a null firstUsedBy and merges repeated
        // values, so at least one caller is recorded.
        this.usedBy = Collections.unmodifiableSet(
                EnumSet.of(firstUsedBy, otherUsedBy));
        this.pattern = compile(template);
        // Registration is the last step, after the pattern is compiled, so every registered path
        // can already match.
        registerApiPath(this);
    }
    
    
    public PathMatcher matcher(String s) {
        Matcher matcher = pattern.matcher(s);
        return new PathMatcher(this, matcher);
    }
    
    public PathTemplate template() {
        return new PathTemplate(template);
    }
    
    
    boolean isPossiblyLargeRequest() {
        return possiblyLargeRequest == PossiblyLargeRequest.YES;
    }
    
    boolean isUrlIdentityAvailable() {
        return urlIdentity != UrlIdentity.NONE;
    }
    
    EndpointId getUrlIdentity(PathMatcher matcher) {
        return urlIdentity.getUrlIdentity(matcher);
    }
    
    Set<UsedBy> getUsedBy() {
        return usedBy;
    }
    
    
    abstract void handle(ApiPathHelper para, ApiPathHandler impl)
        throws Exception;
    
    
    /**
     * The method check comes first and short-circuits, so the regex runs only for the right HTTP
     * method. Whether the path matches is whatever the returned PathMatcher's matches() reports.
     */
    PathMatcher tryMatch(HttpMethod method, String path) {
        PathMatcher match;
        if (this.method.equals(method)
                && (match = matcher(path)).matches()) {
            // The isDebugEnabled guard skips building and escaping the message when debug logging
            // is off.
            if (log.isDebugEnabled()) {
                log.debug(String.format("Matched: call={%s %s} method=%s template={%s}",
                        StringUtil.escapeJava(method.name()),
                        StringUtil.escapeJava(path),
                        StringUtil.escapeJava(this.method.name()),
                        StringUtil.escapeJava(template)));
            }
            return match;
        }
        if (log.isDebugEnabled()) {
            log.debug(String.format("No match: call={%s %s} method=%s template={%s}",
                    StringUtil.escapeJava(method.name()),
                    StringUtil.escapeJava(path),
                    StringUtil.escapeJava(this.method.name()),
                    StringUtil.escapeJava(template)));
        }
        // Returning null rather than throwing signals no match, so callers can try each registered
        // path in turn.
        return null;
    }
    
}
