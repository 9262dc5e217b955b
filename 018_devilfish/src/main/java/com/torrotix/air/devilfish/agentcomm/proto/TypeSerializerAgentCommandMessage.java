/*
 * Converts AgentCommandMessage objects to and from a flat JSON object, using typed lookups
 * inherited through TypeSerializerBaseJSONObjectSingleType. serialize writes the header fields
 * (id, agent, state, version, outcome, streaming flag) into the root object it is given, and
 * serializeBody then adds the plugin, step and property data. deserialize reads the fields back in
 * the same two parts. Plugin id, plugin version, step name and work directory name must be
 * non-empty in both directions. The token, maps, sets, post-processing body, hash and encryption
 * flag are optional. Null or empty collections are written as null and always read back as new
 * empty collections.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandMessage;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandOutcome;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;
import com.torrotix.shell.impersonation.ImpersonationToken;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

class TypeSerializerAgentCommandMessage extends TypeSerializerBaseJSONObjectSingleType {

    /**
     * Key names are shared by serialize and deserialize, so renaming one stops the reader finding
     * fields written under the old name.
     */
    private static final String POST_PROC_BODY = "postProcBody";

    private final static String PROP_NAMES_TO_KEEP_ENV_VARS_IN = "propNamesToKeepEnvVarsIn";

    private static final String SECURE_VALUES = "secureValues";

    private static final String ENV_PROPS = "envProps";

    private final static String OUTPUT_PROPS = "outputProps";

    private static final String PROPS = "props";

    private static final String IMPERSONATION_TOKEN = "impersonationToken";

    private static final String WORK_DIR_NAME = "workDirName";

    private static final String STEP_NAME = "stepName";

    private static final String PLUGIN_VER = "pluginVer";

    private static final String PLUGIN_ID = "pluginId";

    private static final String LOG_STREAMING_MODE = "logStreamingMode";

    private static final String OUTCOME = "outcome";

    private static final String STATE_VERSION = "stateVersion";

    private static final String STATE = "state";

    private static final String AGENT_ID = "agentId";

    private static final String ID = "id";

    private static final String DISABLE_PROPERTY_FILE_ENCRYPTION = "disablePropertyFileEncryption";

    private static final String PLUGIN_HASH = "pluginHash";

    TypeSerializerAgentCommandMessage() {
        super(AgentCommandMessage.class);
    }

    @Override
    public JSONObject serialize(final Object object, final Object root, final SerializationContext context) throws JSONException {
        // Header fields are put first, so if serializeBody throws, root already holds them.
        final var o = (JSONObject) root;
        final var cmd = (AgentCommandMessage) object;

        // The UUID is written in string form so that deserialize can parse it with
        // UUID.fromString.
        o.put(ID, cmd.getId().toString());
        o.put(AGENT_ID, cmd.getAgentId().getId());
        // Enums travel by name(), so renaming a constant makes valueOf fail on messages that use
        // the old name.
        o.put(STATE, cmd.getState().name());
        o.put(STATE_VERSION, cmd.getStateVersion());
        o.put(OUTCOME, cmd.getOutcome().name());
        o.put(LOG_STREAMING_MODE, cmd.isLogStreamingMode());

        serializeBody(cmd, o);

        return o;
    }

    @Override
    public AgentCommandMessage deserialize(final Class<?> type, final Object root, final SerializationContext context) throws JSONException, MessageDeserializationException {
        final var cmd = new AgentCommandMessage();
        final var o = (JSONObject) root;

        // Every header field is required: getString, getInt and getBoolean throw JSONException
        // when a key is absent or null. A malformed UUID or an unknown enum name instead throws
        // IllegalArgumentException from UUID.fromString or valueOf.
        cmd.setId(UUID.fromString(getString(o, ID)));
        cmd.setAgentId(new AgentId(getString(o, AGENT_ID)));
        cmd.setState(CommandState.valueOf(getString(o, STATE)));
        // getInt accepts only an Integer value, so a stateVersion stored as a string or a
        // fractional number is rejected.
        cmd.setStateVersion(getInt(o, STATE_VERSION));
        cmd.setOutcome(CommandOutcome.valueOf(getString(o, OUTCOME)));
        cmd.setLogStreamingMode(getBoolean(o, LOG_STREAMING_MODE));

        deserializeBody(cmd, o);

        return cmd;
    }

    private void serializeBody(final AgentCommandMessage msg, final JSONObject body) throws JSONException {
        // StringUtils.isEmpty is true for both null and "", so each of these four fields must hold
        // at least one character before any body field is written.
        if (StringUtils.isEmpty(msg.getPluginId())) {
            throw new RuntimeException("pluginId invalid");
        }
        if (StringUtils.isEmpty(msg.getPluginVer())) {
            throw new RuntimeException("pluginVer invalid");
        }
        if (StringUtils.isEmpty(msg.getStepName())) {
            throw new RuntimeException("stepName invalid");
        }
        if (StringUtils.isEmpty(msg.getWorkDirName())) {
            throw new RuntimeException("workDirName invalid");
        }

        body.put(PLUGIN_ID, msg.getPluginId());
        body.put(PLUGIN_VER, msg.getPluginVer());
        body.put(STEP_NAME, msg.getStepName());
        body.put(WORK_DIR_NAME, msg.getWorkDirName());
        // May be null; the reader uses optString, so an absent or null value reads back as null.
        body.put(POST_PROC_BODY, msg.getPostProcBody());
        body.put(IMPERSONATION_TOKEN, serializeToken(msg.getImpersonationToken()));

        // serializeMap and serializeSet return null for empty input, so an empty map or set is put
        // as null rather than as {} or [].
        body.put(PROPS, serializeMap(msg.getProps()));
        body.put(OUTPUT_PROPS, serializeMap(msg.getOutputProps()));
        body.put(ENV_PROPS, serializeMap(msg.getEnvProps()));
        body.put(SECURE_VALUES, serializeSet(msg.getSecureValues()));

        body.put(PROP_NAMES_TO_KEEP_ENV_VARS_IN, serializeSet(msg.getPropNamesToKeepEnvVarsIn()));

        body.put(DISABLE_PROPERTY_FILE_ENCRYPTION, msg.isDisablePropertyFileEncryption());

        body.put(PLUGIN_HASH, msg.getPluginHash());
    }

    private void deserializeBody(final AgentCommandMessage msg, final JSONObject body) throws JSONException, MessageDeserializationException {
        // The four required strings use getString, which throws if the key is missing. As a
        // result, the emptiness checks further down only need to catch an empty string.
        msg.setPluginId(getString(body, PLUGIN_ID));
        msg.setPluginVer(getString(body, PLUGIN_VER));
        msg.setStepName(getString(body, STEP_NAME));
        msg.setWorkDirName(getString(body, WORK_DIR_NAME));
        msg.setPostProcBody(optString(body, POST_PROC_BODY));
        // optJSONObject and optJSONArray give null for a missing key or a value of another type.
        // The helpers below turn that into a null token or an empty collection.
        msg.setImpersonationToken(deserializeToken(body.optJSONObject(IMPERSONATION_TOKEN)));
        msg.setProps(deserializeMap(body.optJSONObject(PROPS)));
        msg.setOutputProps(deserializeMap(body.optJSONObject(OUTPUT_PROPS)));
        msg.setEnvProps(deserializeMap(body.optJSONObject(ENV_PROPS)));
        msg.setSecureValues(deserializeSet(body.optJSONArray(SECURE_VALUES)));
        msg.setPropNamesToKeepEnvVarsIn(deserializeSet(body.optJSONArray(PROP_NAMES_TO_KEEP_ENV_VARS_IN)));
        // optBoolean defaults to false when this flag is absent.
        msg.setDisablePropertyFileEncryption(optBoolean(body, DISABLE_PROPERTY_FILE_ENCRYPTION));
        msg.setPluginHash(optString(body, PLUGIN_HASH));

        // These checks run after all fields are set, so an empty required string is reported as
        // MessageDeserializationException rather than JSONException.
        if (StringUtils.isEmpty(msg.getPluginId())) {
            throw new MessageDeserializationException("pluginId invalid");
        }
        if (StringUtils.isEmpty(msg.getPluginVer())) {
            throw new MessageDeserializationException("pluginVer invalid");
        }
        if (StringUtils.isEmpty(msg.getStepName())) {
            throw new MessageDeserializationException("stepName invalid");
        }
        if (StringUtils.isEmpty(msg.getWorkDirName())) {
            throw new MessageDeserializationException("workDirName invalid");
        }
    }

    /**
     * Returns null when there is no token. Any of user, group and password may be absent and then
     * reads as null, and a missing useSudo reads as false.
     */
    private ImpersonationToken deserializeToken(final JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        }

        final var user = optString(json, "user");
        final var group = optString(json, "group");
        final var password = optString(json, "password");
        final var useSudo = optBoolean(json, "useSudo");
        return new ImpersonationToken(user, group, password, useSudo);
    }

    /**
     * Always returns a new mutable HashMap, which is empty when the object is missing. Every value
     * must be a JSON string; a number, boolean or null value makes getString throw JSONException.
     */
    private Map<String, String> deserializeMap(final JSONObject json) throws JSONException {
        final var map = new HashMap<String, String>();
        if (json == null) {
            return map;
        }
        final var i = json.keys();
        while (i.hasNext()) {
            final var k = i.next().toString();
            final var v = getString(json, k);

            map.put(k, v);
        }
        return map;
    }

    /**
     * Builds a HashSet, so duplicate array entries collapse into one and their order is lost.
     * Every element must be a string.
     */
    private Set<String> deserializeSet(final JSONArray json) throws JSONException {
        final var set = new HashSet<String>();
        if (json == null) {
            return set;
        }
        for (var i = 0; i < json.length(); i++) {
            set.add(getString(json, i));
        }
        return set;
    }

    /**
     * Null and empty maps both serialize to null, which is why deserializeMap cannot tell the two
     * apart.
     */
    private JSONObject serializeMap(final Map<String, String> map) throws JSONException {
        if (map == null || map.isEmpty()) {
            return null;
        }
        final var o = new JSONObject();
        for (final var v : map.entrySet()) {
            o.put(v.getKey(), v.getValue());
        }
        return o;
    }

    /**
     * The set's iteration order decides the element order in the array. Readers put the values
     * into a HashSet, so that order carries no meaning.
     */
    private JSONArray serializeSet(final Set<String> set) {
        if (set == null || set.isEmpty()) {
            return null;
        }
        final var a = new JSONArray();
        for (final var v : set) {
            a.put(v);
        }
        return a;
    }

    /**
     * Returns null when there is no token. A JSONException while building the object is rethrown
     * wrapped in an unchecked RuntimeException, so callers need not declare it.
     */
    private JSONObject serializeToken(final ImpersonationToken token) {
        if (token == null) {
            return null;
        }
        try {
            final var o = new JSONObject();
            o.put("user", token.getUser());
            o.put("group", token.getGroup());
            o.put("password", token.getPassword());
            o.put("useSudo", token.isUseSudo());
            return o;
        }
        catch (final JSONException e) {
            throw new RuntimeException(e);
        }
    }

}
