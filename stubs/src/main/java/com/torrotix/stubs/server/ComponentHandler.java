// Stand-in for the server (part of StubServer): the component, version and CLI REST paths the plugin steps call.
package com.torrotix.stubs.server;

import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentInitMessage;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Components and their versions (type, creation time, importing state, properties and files) kept in memory, at
 * the paths VersionClient and ComponentClient call; a component is made by its first version (before, it has
 * none). Also the CLI paths MyCloud calls: the agents that connected to the stand-in (listed as online), component
 * tags, resources and environment base resources, kept in the StubStore's posted map. Calls take query or form
 * parameters.
 */
public class ComponentHandler implements StubHttpHandler {
    private static final String VERSION_PATH = "/rest/deploy/version/";

    private final StubStore store;
    private final Map<String, Map<String, Version>> components = new LinkedHashMap<String, Map<String, Version>>();
    private long lastCreated;

    public ComponentHandler(StubStore store) {
        this.store = store;
    }

    @Override
    public synchronized FullHttpResponse handle(ChannelHandlerContext ctx, FullHttpRequest request) throws Exception {
        QueryStringDecoder uri = new QueryStringDecoder(request.uri());
        String body = request.content().toString(StandardCharsets.UTF_8);
        Map<String, String> p = new HashMap<String, String>();
        addParameters(p, uri.parameters());
        String contentType = request.headers().get(HttpHeaderNames.CONTENT_TYPE);
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            addParameters(p, new QueryStringDecoder(body, StandardCharsets.UTF_8, false).parameters());
        }
        String call = request.method() + " " + uri.path();
        if (uri.path().startsWith(VERSION_PATH)) {
            Version version = null;
            for (Map<String, Version> versions : components.values()) {
                for (Version v : versions.values()) {
                    version = v.id.toString().equals(uri.path().substring(VERSION_PATH.length())) ? v : version;
                }
            }
            if (version == null) {
                return text(HttpResponseStatus.NOT_FOUND, "No such version: " + uri.path());
            }
            if (call.startsWith("GET ")) {
                return json(version.toJson());
            }
            if (call.startsWith("DELETE ")) {
                components.get(version.component).remove(version.name);
                StubStore.print("version deleted: " + version.component + " " + version.name);
                return text(HttpResponseStatus.NO_CONTENT, null);
            }
            return null;
        }
        Map<String, Version> versions = components.get(p.get("component"));
        Version version = version(versions, p.get("version"));
        switch (call) {
            case "GET /cli/version/getVersionId":
                return version == null ? notFound(p) : text(HttpResponseStatus.OK, version.id.toString());
            case "POST /cli/version/createZosVersion":
                return createVersion(p);
            case "PUT /cli/version/versionProperty":
                if (version == null) {
                    return notFound(p);
                }
                version.properties.put(p.get("name"), p.get("value"));
                if (Boolean.parseBoolean(p.get("isSecure"))) {
                    version.secure.add(p.get("name"));
                }
                StubStore.print("version property: " + version.component + " " + version.name + " " + p.get("name"));
                return text(HttpResponseStatus.OK, null);
            case "PUT /cli/version/finishedImporting":
                if (version == null) {
                    return notFound(p);
                }
                version.importing = false;
                StubStore.print("version imported: " + version.component + " " + version.name);
                return text(HttpResponseStatus.OK, null);
            case "POST /cli/version/addFile":
                if (version == null) {
                    return notFound(p);
                }
                version.files.put(p.get("path"), p.get("content").getBytes(StandardCharsets.UTF_8));
                StubStore.print("version file: " + version.component + " " + version.name + " " + p.get("path"));
                return text(HttpResponseStatus.OK, null);
            case "GET /cli/version/downloadFiles":
                byte[] file = version == null ? null : version.files.get(p.get("singleFilePath"));
                if (file == null) {
                    return text(HttpResponseStatus.NOT_FOUND, "File not found: " + p.get("singleFilePath"));
                }
                FullHttpResponse r = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, Unpooled.wrappedBuffer(file));
                r.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/octet-stream");
                return r;
            case "GET /cli/component/latestVersion":
                Version latest = null;
                for (Version v : versions == null ? new ArrayList<Version>() : versions.values()) {
                    latest = latest == null || v.created > latest.created ? v : latest;
                }
                return latest == null ? text(HttpResponseStatus.NO_CONTENT, null) : json(latest.toJson());
            case "PUT /cli/component/tag":
                store.post("component/" + p.get("component") + "/tag/" + p.get("tag"), p.get("tag"), "tagged");
                return text(HttpResponseStatus.OK, null);
            case "GET /cli/agentCLI":
                JSONArray agents = new JSONArray();
                for (Object init : store.endpoints.values()) {
                    if (init instanceof AgentInitMessage) {
                        agents.put(new JSONObject().put("name", ((AgentInitMessage) init).getName()).put("status", "ONLINE")
                                .put("workingDirectory", ((AgentInitMessage) init).getWorkDir()));
                    }
                }
                return text(HttpResponseStatus.OK, agents.toString());
            case "PUT /cli/resource/create":
                return createResource(new JSONObject(body));
            case "PUT /cli/environment/addBaseResource":
                if (!store.posted.containsKey("resource" + p.get("resource"))) {
                    return text(HttpResponseStatus.BAD_REQUEST, "No such resource: " + p.get("resource"));
                }
                store.post("environment/" + p.get("application") + "/" + p.get("environment") + p.get("resource"),
                        p.get("resource"), "base resource added");
                return text(HttpResponseStatus.OK, null);
            default:
                return null;
        }
    }

    private FullHttpResponse createVersion(Map<String, String> p) throws JSONException {
        Map<String, Version> versions = components.get(p.get("component"));
        if (versions == null) {
            versions = new LinkedHashMap<String, Version>();
            components.put(p.get("component"), versions);
        }
        if (versions.containsKey(p.get("name"))) {
            return text(HttpResponseStatus.BAD_REQUEST, "Version " + p.get("name") + " already exists");
        }
        lastCreated = Math.max(System.currentTimeMillis(), lastCreated + 1);
        Version version = new Version(p.get("component"), p.get("name"), p.get("type"), lastCreated);
        version.importing = Boolean.parseBoolean(p.get("importing"));
        version.files.put("packageManifest.xml", p.get("manifest").getBytes(StandardCharsets.UTF_8));
        versions.put(version.name, version);
        StubStore.print("version created: " + version.component + " " + version.name + " " + version.type + " ("
                + p.get("repositoryType") + ")");
        return json(new JSONObject().put("id", version.id.toString()));
    }

    /** Body {name} or {agent} (a connected agent), with the parent resource's path when it has one. */
    private FullHttpResponse createResource(JSONObject resource) {
        String agent = resource.optString("agent", null);
        if (agent != null && !agentConnected(agent)) {
            return text(HttpResponseStatus.BAD_REQUEST, "No such agent: " + agent);
        }
        String parent = resource.optString("parent", "");
        if (!parent.isEmpty() && !store.posted.containsKey("resource" + parent)) {
            return text(HttpResponseStatus.BAD_REQUEST, "No such parent resource: " + parent);
        }
        String path = parent + "/" + resource.optString("name", agent);
        store.post("resource" + path, resource.toString(), "created");
        return text(HttpResponseStatus.OK, path);
    }

    private boolean agentConnected(String name) {
        for (Object init : store.endpoints.values()) {
            if (init instanceof AgentInitMessage && name.equals(((AgentInitMessage) init).getName())) {
                return true;
            }
        }
        return false;
    }

    /** The version of that name or id. */
    private static Version version(Map<String, Version> versions, String nameOrId) {
        if (versions == null || nameOrId == null) {
            return null;
        }
        for (Version v : versions.values()) {
            if (v.name.equals(nameOrId) || v.id.toString().equals(nameOrId)) {
                return v;
            }
        }
        return null;
    }

    private static void addParameters(Map<String, String> to, Map<String, List<String>> from) {
        for (Map.Entry<String, List<String>> e : from.entrySet()) {
            to.put(e.getKey(), e.getValue().get(0));
        }
    }

    private static FullHttpResponse notFound(Map<String, String> p) {
        return text(HttpResponseStatus.NOT_FOUND, "No version " + p.get("version") + " of component " + p.get("component"));
    }

    private static FullHttpResponse text(HttpResponseStatus status, String text) {
        return StubServer.response(status, "text/plain", text);
    }

    private static FullHttpResponse json(JSONObject json) {
        return StubServer.response(HttpResponseStatus.OK, "application/json", json.toString());
    }

    /** A version of a component. */
    private static class Version {
        private final UUID id = UUID.randomUUID();
        private final String component;
        private final String name;
        private final String type;
        private final long created;
        private boolean importing;
        private final Map<String, String> properties = new LinkedHashMap<String, String>();
        private final Set<String> secure = new HashSet<String>();
        private final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();

        Version(String component, String name, String type, long created) {
            this.component = component;
            this.name = name;
            this.type = type;
            this.created = created;
        }

        /** Secure property values are masked. */
        JSONObject toJson() throws JSONException {
            JSONArray props = new JSONArray();
            for (Map.Entry<String, String> e : properties.entrySet()) {
                props.put(new JSONObject().put("name", e.getKey()).put("secure", secure.contains(e.getKey()))
                        .put("value", secure.contains(e.getKey()) ? "****" : e.getValue()));
            }
            return new JSONObject().put("id", id.toString()).put("name", name).put("type", type).put("created", created)
                    .put("importing", importing).put("component", new JSONObject().put("name", component))
                    .put("properties", props);
        }
    }
}
