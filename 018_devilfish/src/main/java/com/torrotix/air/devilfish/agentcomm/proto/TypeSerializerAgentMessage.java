/*
 * Converts agent-communication messages to and from Jettison JSONObject trees, using a "type"
 * string tag to tell the kinds apart. serialize picks a writer by the object's exact runtime
 * class. Each writer puts the type tag and its own fields into the caller-supplied root, then
 * calls serializeCommon to add the optional message ID. deserialize reads the type tag and then
 * either dispatches on it (when the base AgentMessage is requested) or checks it against the
 * requested class before calling the matching reader, and every reader finishes with
 * deserializeCommon. Nested values such as features, Java info, relay info and Java home lists are
 * passed to the SerializationContext, so their own serializers decide their shape.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.AgentFeatures;
import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentConnectionTestMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentInitMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentJavaInfo;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentLicenseUpdateMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentLogUploadRequestMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentRelayInfo;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentRestartMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentServerInitMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentShutdownMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentUpgradeMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.CommandLogStreamingModeMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.CommandStateChangeMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.JavaHomeConfigMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.JavaHomeInfoList;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.JavaHomeListMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.PropertyCookieMismatchMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.RevertWebConfigurationMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.UnknownAgentMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.UpdateWebConfigurationMessage;
import com.torrotix.commons.util.StringUtil;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * JSON writer and reader for every concrete AgentMessage kind handled here; the string constants
 * below are the wire format, so each writer and its reader must use the same keys.
 */
class TypeSerializerAgentMessage
    extends TypeSerializerCommon<JSONObject> {
    // message type indicator tag
    private static final String TYPE = "type";

    // message type names
    private static final String AGENT_UPGRADE = "AgentUpgrade";
    private static final String AGENT_SHUTDOWN = "AgentShutdown";
    private static final String AGENT_RESTART = "AgentRestart";
    private static final String AGENT_CONNECTION_TEST = "AgentConnectionTest";
    private static final String PROPERTY_COOKIE_MISMATCH = "PropertyCookieMismatch";
    private static final String COMMAND_LOG_STREAMING_MODE = "CommandLogStreamingMode";
    private static final String COMMAND_STATE_CHANGE = "CommandStateChange";
    private static final String AGENT_INIT = "AgentInit";
    private static final String AGENT_SERVER_INIT = "AgentServerInit";
    /**
     * Unlike the other tags this one starts lower-case; tags are compared with String.equals,
     * which is case-sensitive, so the exact spelling is part of the format.
     */
    private static final String REVERT_WEB_CONFIG = "revertWebConfiguration";
    private static final String UPDATE_WEB_CONFIG = "UpdateWebConfiguration";
    private static final String AGENT_LOG_UPLOAD_REQUEST = "AgentLogUploadRequest";
    private static final String AGENT_LICENSE_UPDATE = "AgentLicenseUpdate";
    private static final String JAVA_HOME_CONFIG = "JavaHomeConfig";
    private static final String JAVA_HOME_LIST = "JavaHomeList";
    
    // common tags
    private static final String MESSAGE_ID = "messageId";
    
    // message-specific tags
    private static final String NEW_STATE_VERSION = "newStateVersion";
    private static final String NEW_STATE = "newState";
    private static final String OLD_STATE = "oldState";
    private static final String LOG_STREAMING_MODE = "logStreamingMode";
    /**
     * Shared key: it holds a command UUID in state-change and streaming-mode messages, the agent
     * ID in AgentInit and the server ID in AgentServerInit.
     */
    private static final String ID = "id";
    private static final String PROPERTY_COOKIE = "propertyCookie";
    private static final String SERVER_TEST_START = "serverTestStart";
    private static final String TEST_FILE_DOWNLOAD_URL = "testFileDownloadUrl";
    private static final String UPGRADE_JAR_URL = "upgradeJarUrl";
    private static final String COMPACT_MIGRATION_REQUESTED = "compactMigrationRequested";
    private static final String SERVER_URI = "serverUri";
    private static final String RELAY_URI = "relayUri";
    private static final String VERIFY_ID = "verifyId";
    private static final String THRESHOLD = "threshold";
    
    // agent init message-specific tags
    private static final String RELAY_INFO = "relayInfo";
    private static final String FEATURES = "features";
    private static final String PID = "pid";
    private static final String AGENT_HOME = "agentHome";
    private static final String WORK_DIR = "workDir";
    private static final String HARDWARE_ADDRESS = "hardwareAddress";
    private static final String PORT = "port";
    private static final String IP = "ip";
    private static final String REMOTE_IP = "remoteIp";
    private static final String REMOTE_PORT = "remotePort";
    private static final String HOST_NAME = "hostName";
    private static final String CHANNEL_ID = "channelId";
    private static final String HARDWARE_FINGERPRINT = "hardwareFingerprint";
    private static final String INVOCATION_TIME = "invocationTime";
    private static final String INVOCATION_ID = "invocationId";
    private static final String VERSION = "version";
    private static final String NAME = "name";
    
    // agent license update-specific tags
    private static final String SWIDTAG_NAME = "swidTagName";
    private static final String SWIDTAG_TEXT = "swidTagText";
    
    // Java info tags
    private static final String ACTIVE_JAVA_INFO = "activeJavaInfo";
    private static final String CONFIGURED_JAVA_INFO = "configuredJavaInfo";
    
    // agent os & cpu tags
    private static final String OS = "os";
    private static final String CPU = "cpu";
    
    // server initial message-specific tags
    private static final String CONFIG_TEST_VERIFY_ID = "configTestVerifyId";
    
    // java home info tags
    private static final String JAVA_HOME_INFO_LIST = "javaHomeInfoList";
    /**
     * Written only when the message's limit is nonzero and read back through optInt, so it can be
     * absent from the JSON.
     */
    private static final String JAVA_HOME_INFO_LIST_LIMIT = "javaHomeInfoListLimit";
    
    /**
     * Matching uses getClass() ==, so only the exact listed classes are accepted and a subclass of
     * one of them reaches the RuntimeException at the end. The root must be a JSONObject, normally
     * from createSerializationRoot; it is filled in place and returned.
     */
    @Override
    public JSONObject serialize(Object object, Object root, SerializationContext context)
    throws JSONException {
        JSONObject o = (JSONObject) root;
        if (object.getClass() == CommandStateChangeMessage.class) {
            serializeStateChange((CommandStateChangeMessage) object, o);
        }
        else if (object.getClass() == CommandLogStreamingModeMessage.class) {
            serializeStreamingMode((CommandLogStreamingModeMessage) object, o);
        }
        else if (object.getClass() == PropertyCookieMismatchMessage.class) {
            serializeCookieMismatch((PropertyCookieMismatchMessage) object, o);
        }
        else if (object.getClass() == AgentConnectionTestMessage.class) {
            serializeConnectionTest((AgentConnectionTestMessage) object, o);
        }
        else if (object.getClass() == AgentRestartMessage.class) {
            serializeRestart((AgentRestartMessage) object, o);
        }
        else if (object.getClass() == AgentShutdownMessage.class) {
            serializeShutdown((AgentShutdownMessage) object, o);
        }
        else if (object.getClass() == AgentUpgradeMessage.class) {
            serializeUpgrade((AgentUpgradeMessage) object, o);
        }
        else if (object.getClass() == AgentInitMessage.class) {
            serializeInitMessage((AgentInitMessage) object, o, context);
        }
        else if (object.getClass() == AgentServerInitMessage.class) {
            serializeServerInitMessage((AgentServerInitMessage) object, o);
        }
        else if (object.getClass() == UnknownAgentMessage.class) {
            serializeUnknownMessage((UnknownAgentMessage) object, o);
        }
        else if (object.getClass() == RevertWebConfigurationMessage.class) {
            serializeRevertWebConfig((RevertWebConfigurationMessage) object, o);
        }
        else if (object.getClass() == UpdateWebConfigurationMessage.class) {
            serializeUpdateWebConfigurationMessage((UpdateWebConfigurationMessage) object, o);
        }
        else if (object.getClass() == AgentLogUploadRequestMessage.class) {
            serializeAgentLogUploadRequestMessage((AgentLogUploadRequestMessage) object, o);
        }
        else if (object.getClass() == AgentLicenseUpdateMessage.class) {
            serializeAgentLicenseUpdateMessage((AgentLicenseUpdateMessage) object, o);
        }
        else if (object.getClass() == JavaHomeConfigMessage.class) {
            serializeJavaHomeConfigMessage((JavaHomeConfigMessage) object, o, context);
        }        
        else if (object.getClass() == JavaHomeListMessage.class) {
            serializeJavaHomeListMessage((JavaHomeListMessage) object, o, context);
        }     
        else {
            // Reached for any class without a branch above, including an instance whose class is
            // exactly AgentMessage, since that class has no writer.
            throw new RuntimeException("unimplemented type: " + object.getClass().getName());
        }
        
        return o;
    }
    
    /**
     * Two modes. Asking for AgentMessage.class lets the type tag choose the class, with an
     * unrecognised tag producing UnknownAgentMessage; asking for a concrete class requires the tag
     * to match that class.
     */
    @Override
    public AgentMessage deserialize(Class<?> type, Object root, SerializationContext context)
    throws JSONException, MessageDeserializationException {
        JSONObject o = (JSONObject) root;
        
        // Read once before branching because both modes need it.
        String stype = getString(o, TYPE);
    
        // Example: {"type":"Foo","messageId":"m1"} requested as AgentMessage matches no tag below
        // and comes back as an UnknownAgentMessage with type "Foo" and message ID "m1".
        if (type == AgentMessage.class) {
            if (stype.equals(COMMAND_STATE_CHANGE)) {
                return deserializeStateChange(o);
            }
            else if (stype.equals(COMMAND_LOG_STREAMING_MODE)) {
                return deserializeCommandLogStreamingMode(o);
            }
            else if (stype.equals(PROPERTY_COOKIE_MISMATCH)) {
                return deserializeCookieMismatch(o);
            }
            else if (stype.equals(AGENT_CONNECTION_TEST)) {
                return deserializeConnectionTest(o);
            }
            else if (stype.equals(AGENT_RESTART)) {
                return withCommon(new AgentRestartMessage(), o);
            }
            else if (stype.equals(AGENT_SHUTDOWN)) {
                return withCommon(new AgentShutdownMessage(), o);
            }
            else if (stype.equals(AGENT_UPGRADE)) {
                return deserializeUpgrade(o);
            }
            else if (stype.equals(AGENT_INIT)) {
                return deserializeInitMessage(o, context);
            }
            else if (stype.equals(AGENT_SERVER_INIT)) {
                return deserializeServerInitialMessage(o);
            }
            else if (stype.equals(REVERT_WEB_CONFIG)) {
                return withCommon(new RevertWebConfigurationMessage(), o);
            }
            else if (stype.equals(UPDATE_WEB_CONFIG)) {
                return deserializeUpdateWebConfigurationMessage(o);
            }
            else if (stype.equals(AGENT_LOG_UPLOAD_REQUEST)) {
                return deserializeAgentLogUploadRequestMessage(o);
            }
            else if (stype.equals(AGENT_LICENSE_UPDATE)) {
                return deserializeAgentLicenseUpdateMessage(o);
            }
            else if (stype.equals(JAVA_HOME_CONFIG)) {
                return deserializeJavaHomeConfigMessage(o, context);
            }
            else if (stype.equals(JAVA_HOME_LIST)) {
                return deserializeJavaHomeListMessage(o, context);
            }
            else {
                return deserializeUnknownMessage(o);
            }
        }
        else if (type == CommandStateChangeMessage.class) {
            // Example: requesting CommandStateChangeMessage for JSON tagged "AgentShutdown" throws
            // before any field is read, with target=CommandStateChangeMessage
            // expected=CommandStateChange actual=AgentShutdown.
            checkTypeConsistency(COMMAND_STATE_CHANGE, stype, CommandStateChangeMessage.class);
            return deserializeStateChange(o);
        }
        else if (type == CommandLogStreamingModeMessage.class) {
            checkTypeConsistency(COMMAND_LOG_STREAMING_MODE, stype, CommandLogStreamingModeMessage.class);
            return deserializeCommandLogStreamingMode(o);
        }
        else if (type == PropertyCookieMismatchMessage.class) {
            checkTypeConsistency(PROPERTY_COOKIE_MISMATCH, stype, PropertyCookieMismatchMessage.class);
            return deserializeCookieMismatch(o);
        }
        else if (type == AgentConnectionTestMessage.class) {
            checkTypeConsistency(AGENT_CONNECTION_TEST, stype, AgentConnectionTestMessage.class);
            return deserializeConnectionTest(o);
        }
        else if (type == AgentRestartMessage.class) {
            checkTypeConsistency(AGENT_RESTART, stype, AgentRestartMessage.class);
            return withCommon(new AgentRestartMessage(), o);
        }
        else if (type == AgentShutdownMessage.class) {
            checkTypeConsistency(AGENT_SHUTDOWN, stype, AgentShutdownMessage.class);
            return withCommon(new AgentShutdownMessage(), o);
        }
        else if (type == AgentUpgradeMessage.class) {
            checkTypeConsistency(AGENT_UPGRADE, stype, AgentUpgradeMessage.class);
            return deserializeUpgrade(o);
        }
        else if (type == AgentInitMessage.class) {
            checkTypeConsistency(AGENT_INIT, stype, AgentInitMessage.class);
            return deserializeInitMessage(o, context);
        }
        else if (type == AgentServerInitMessage.class) {
            checkTypeConsistency(AGENT_SERVER_INIT, stype, AgentServerInitMessage.class);
            return deserializeServerInitialMessage(o);
        }
        else if (type == RevertWebConfigurationMessage.class) {
            checkTypeConsistency(REVERT_WEB_CONFIG, stype, RevertWebConfigurationMessage.class);
            return withCommon(new RevertWebConfigurationMessage(), o);
        }
        else if (type == UpdateWebConfigurationMessage.class) {
            checkTypeConsistency(UPDATE_WEB_CONFIG, stype, UpdateWebConfigurationMessage.class);
            return deserializeUpdateWebConfigurationMessage(o);
        }
        else if (type == AgentLogUploadRequestMessage.class) {
            checkTypeConsistency(AGENT_LOG_UPLOAD_REQUEST, stype, AgentLogUploadRequestMessage.class);
            return deserializeAgentLogUploadRequestMessage(o);
        }
        else if (type == AgentLicenseUpdateMessage.class) {
            checkTypeConsistency(AGENT_LICENSE_UPDATE, stype, AgentLicenseUpdateMessage.class);
            return deserializeAgentLicenseUpdateMessage(o);
        }
        else if (type == JavaHomeConfigMessage.class) {
            checkTypeConsistency(JAVA_HOME_CONFIG, stype, JavaHomeConfigMessage.class);
            return deserializeJavaHomeConfigMessage(o, context);
        }
        else if (type == JavaHomeListMessage.class) {
            checkTypeConsistency(JAVA_HOME_LIST, stype, JavaHomeListMessage.class);
            return deserializeJavaHomeListMessage(o, context);
        }
        else if (type == UnknownAgentMessage.class) {
            return deserializeUnknownMessage(o);
        }
        else {
            // Thrown when the requested class has no branch above; the text reports the encoded
            // tag, not the requested class.
            throw new RuntimeException("unimplemented message type: " + stype);
        }
    }
    
    /**
     * Compares the expected tag with the decoded one and throws RuntimeException on mismatch. The
     * decoded tag comes from the JSON, so it is passed through StringUtil.escapeJava before it
     * goes into the exception text, while the expected tag and class name come from this code.
     */
    private void checkTypeConsistency(String xstype, String stype, Class<? extends AgentMessage> t) {
        if (!xstype.equals(stype)) {
            throw new RuntimeException(String.format("target server message type does not match encoded type: target=%s expected=%s actual=%s",
                t.getSimpleName(), xstype, StringUtil.escapeJava(stype)));
        }
    }
    
    /**
     * Each class listed here has a branch in deserialize; AgentMessage appears as a deserialize
     * target only, because serialize has no branch for it.
     */
    @Override
    public List<Class<?>> getKnownTypes() {
        return Arrays.asList(
            AgentMessage.class,
            CommandStateChangeMessage.class,
            CommandLogStreamingModeMessage.class,
            PropertyCookieMismatchMessage.class,
            AgentConnectionTestMessage.class,
            AgentRestartMessage.class,
            AgentShutdownMessage.class,
            AgentUpgradeMessage.class,
            AgentInitMessage.class,
            AgentServerInitMessage.class,
            UnknownAgentMessage.class,
            RevertWebConfigurationMessage.class,
            UpdateWebConfigurationMessage.class,
            AgentLogUploadRequestMessage.class,
            AgentLicenseUpdateMessage.class,
            JavaHomeConfigMessage.class,
            JavaHomeListMessage.class);
    }

    @Override
    public JSONObject createSerializationRoot() {
        // Empty root that serialize fills; serialize requires a JSONObject root.
        return new JSONObject();
    }
    
    @Override
    public JSONObject parseSerializationRoot(String json) throws JSONException {
        // Parses a JSON text into the root that deserialize expects; malformed text raises
        // JSONException from Jettison.
        return new JSONObject(json);
    }
    
    /**
     * The jar URL is read back as required, while compactMigrationRequested is read back with
     * optBoolean, so messages without that key still deserialize.
     */
    private void serializeUpgrade(AgentUpgradeMessage msg, JSONObject o)
    throws JSONException {
        o.put(TYPE, AGENT_UPGRADE);
        o.put(UPGRADE_JAR_URL, msg.getUpgradeJarUrl());
        o.put(COMPACT_MIGRATION_REQUESTED, msg.isCompactMigrationRequested());
        
        serializeCommon(msg, o);
    }
    
    /**
     * Writes out the JSON captured when an unrecognised message was read. The original keys are
     * copied first, so the type tag and message ID written afterwards replace any copied values
     * under the same keys.
     */
    private void serializeUnknownMessage(UnknownAgentMessage msg, JSONObject o)
    throws JSONException {
        // copy original parameters
        JSONObject m = msg.getMessage();
        // Example: a captured {"type":"Foo","x":1} with type "Foo" comes out as
        // {"type":"Foo","x":1}, plus messageId when the message carries one.
        Iterator<String> i = m.keys();
        while (i.hasNext()) {
            String k = i.next();
            o.put(k, m.get(k));
        }
        
        // ensure type is what it should be
        o.put(TYPE, msg.getType().toString());
        serializeCommon(msg, o);
    }
    
    /**
     * Only the type tag and the common message ID are written.
     */
    private void serializeRevertWebConfig(RevertWebConfigurationMessage msg, JSONObject o)
    throws JSONException {
        o.put(TYPE, REVERT_WEB_CONFIG);
        serializeCommon(msg, o);
    }

    /**
     * Used for message kinds that have no body fields (restart, shutdown, revert web
     * configuration): the new instance only receives the message ID.
     */
    private AgentMessage withCommon(AgentMessage msg, JSONObject o) throws JSONException {
        deserializeCommon(msg, o);
        return msg;
    }
    
    private void serializeShutdown(AgentShutdownMessage msg, JSONObject o) throws JSONException {
        // Only the tag and message ID are written, which matches withCommon on the reading side.
        o.put(TYPE, AGENT_SHUTDOWN);
        serializeCommon(msg, o);
    }
    
    private void serializeRestart(AgentRestartMessage msg, JSONObject o) throws JSONException {
        // Only the tag and message ID are written, which matches withCommon on the reading side.
        o.put(TYPE, AGENT_RESTART);
        serializeCommon(msg, o);
    }
    
    /**
     * Both fields are required on reading: the URL through getString and the start value through
     * getLong.
     */
    private void serializeConnectionTest(AgentConnectionTestMessage msg, JSONObject o) throws JSONException {
        o.put(TYPE, AGENT_CONNECTION_TEST);
        o.put(TEST_FILE_DOWNLOAD_URL, msg.getTestFileDownloadUrl());
        o.put(SERVER_TEST_START, msg.getServerTestStart());
        serializeCommon(msg, o);
    }
    
    /**
     * The cookie is read back with optString, so a message without the key still deserializes.
     */
    private void serializeCookieMismatch(PropertyCookieMismatchMessage msg, JSONObject o) throws JSONException {
        o.put(TYPE, PROPERTY_COOKIE_MISMATCH);
        o.put(PROPERTY_COOKIE, msg.getPropertyCookie());
        serializeCommon(msg, o);
    }
    
    /**
     * The command ID goes out as its UUID string and is parsed back with UUID.fromString;
     * getCommandId must not be null here, or toString throws NullPointerException.
     */
    private void serializeStreamingMode(CommandLogStreamingModeMessage msg, JSONObject o)
    throws JSONException {
        o.put(TYPE, COMMAND_LOG_STREAMING_MODE);
        o.put(ID, msg.getCommandId().toString());
        o.put(LOG_STREAMING_MODE, msg.isLogStreamingMode());
        serializeCommon(msg, o);
    }
    
    /**
     * States are encoded by enum constant name() and decoded with valueOf, so renaming a
     * CommandState constant makes earlier encoded names fail to parse. The old state is optional
     * and is written only when present; the new state and its version are always written.
     */
    private void serializeStateChange(CommandStateChangeMessage msg, JSONObject o) throws JSONException {
        o.put(TYPE, COMMAND_STATE_CHANGE);
        o.put(ID, msg.getCommandId().toString());
        if (msg.getOldState() != null) {
            o.put(OLD_STATE, msg.getOldState().name());
        }
        o.put(NEW_STATE, msg.getNewState().name());
        o.put(NEW_STATE_VERSION, msg.getNewStateVersion());
        serializeCommon(msg, o);
    }
    
    /**
     * Both fields are read back as required strings by deserializeAgentLicenseUpdateMessage.
     */
    private void serializeAgentLicenseUpdateMessage(AgentLicenseUpdateMessage msg, JSONObject o) throws JSONException {
        o.put(TYPE, AGENT_LICENSE_UPDATE);
        o.put(SWIDTAG_NAME, msg.getSwidTagName());
        o.put(SWIDTAG_TEXT, msg.getSwidtagText());
        serializeCommon(msg, o);
    }
    
    /**
     * All string checks run before the first put, so if one of them throws, this method has not
     * yet written anything to o. The active info is dereferenced here and must be non-null; the
     * configured info is optional, and only its home is checked.
     */
    private void serializeJavaHomeConfigMessage(JavaHomeConfigMessage msg, JSONObject o, SerializationContext context) throws JSONException {
        AgentJavaInfo active = msg.getActiveJavaInfo();
        checkSerializedString("active home", active.getHome());
        checkSerializedString("active vendor", active.getVendor());
        checkSerializedString("active version", active.getVersion());
        
        AgentJavaInfo config = msg.getConfiguredJavaInfo();
        if (config != null) {
            checkSerializedString("configured home", config.getHome());
        }
        
        o.put(TYPE, JAVA_HOME_CONFIG);
        o.put(ACTIVE_JAVA_INFO, (Object) context.serialize(active));
        if (config != null) {
            o.put(CONFIGURED_JAVA_INFO, (Object) context.serialize(config));
        }
        serializeCommon(msg, o);
    }
    
    /**
     * The serialized list is not nested under a key. Its top-level keys are copied into the
     * message object itself, next to type and messageId, and deserializeJavaHomeListMessage reads
     * the list back from the whole message object. The cast assumes the context returns a
     * JSONObject for a JavaHomeInfoList.
     */
    private void serializeJavaHomeListMessage(JavaHomeListMessage msg, JSONObject o, SerializationContext context) throws JSONException {
        JSONObject list = (JSONObject) context.serialize(msg.getJavaHomeInfoList());
        
        o.put(TYPE, JAVA_HOME_LIST);
        Iterator<?> i = list.keys();
        while (i.hasNext()) {
            String key = (String) i.next();
            o.put(key, list.get(key));
        }
        
        serializeCommon(msg, o);
    }
    
    /**
     * No body fields; only the tag and message ID are written.
     */
    private void serializeAgentLogUploadRequestMessage(AgentLogUploadRequestMessage msg, JSONObject o) throws JSONException {
        o.put(TYPE, AGENT_LOG_UPLOAD_REQUEST);
        serializeCommon(msg, o);
    }
    
    private AgentMessage deserializeAgentLogUploadRequestMessage(JSONObject o) throws JSONException {
        AgentLogUploadRequestMessage msg = new AgentLogUploadRequestMessage();
        deserializeCommon(msg, o);
        return msg;
    }
    
    /**
     * The old state is optional, so a missing key gives a null oldState. The ID, new state and
     * version are required. UUID.fromString and CommandState.valueOf throw
     * IllegalArgumentException on malformed values, and that exception is not a JSONException.
     */
    private AgentMessage deserializeStateChange(JSONObject o) throws JSONException {
        CommandState oldState = null;
        String old = optString(o, OLD_STATE);
        if (old != null) {
            oldState = CommandState.valueOf(old);
        }
        
        CommandStateChangeMessage msg = new CommandStateChangeMessage();
        msg.setCommandId(UUID.fromString(getString(o, ID)));
        msg.setOldState(oldState);
        msg.setNewState(CommandState.valueOf(getString(o, NEW_STATE)));
        msg.setNewStateVersion(getInt(o, NEW_STATE_VERSION));
        deserializeCommon(msg, o);
        return msg;
    }
    
    /**
     * Both the command ID and the streaming flag are required keys.
     */
    private AgentMessage deserializeCommandLogStreamingMode(JSONObject o) throws JSONException {
        CommandLogStreamingModeMessage msg = new CommandLogStreamingModeMessage();
        msg.setCommandId(UUID.fromString(getString(o, ID)));
        msg.setLogStreamingMode(getBoolean(o, LOG_STREAMING_MODE));
        deserializeCommon(msg, o);
        return msg;
    }
    
    private AgentMessage deserializeCookieMismatch(JSONObject o) throws JSONException {
        PropertyCookieMismatchMessage msg = new PropertyCookieMismatchMessage();
        msg.setPropertyCookie(optString(o, PROPERTY_COOKIE));
        deserializeCommon(msg, o);
        return msg;
    }
    
    /**
     * Mirrors serializeConnectionTest; the start value must be readable as a long.
     */
    private AgentMessage deserializeConnectionTest(JSONObject o) throws JSONException {
        AgentConnectionTestMessage msg = new AgentConnectionTestMessage();
        msg.setTestFileDownloadUrl(getString(o, TEST_FILE_DOWNLOAD_URL));
        msg.setServerTestStart(getLong(o, SERVER_TEST_START));
        deserializeCommon(msg, o);
        return msg;
    }
    
    /**
     * The upgrade URL is required; the compact-migration flag is optional on reading.
     */
    private AgentMessage deserializeUpgrade(JSONObject o) throws JSONException {
        AgentUpgradeMessage msg = new AgentUpgradeMessage();
        msg.setUpgradeJarUrl(getString(o, UPGRADE_JAR_URL));
        msg.setCompactMigrationRequested(optBoolean(o, COMPACT_MIGRATION_REQUESTED));
        deserializeCommon(msg, o);
        return msg;
    }
    
    /**
     * serverUri and verifyId are required; relayUri and threshold are read through the opt
     * helpers, so the writer may leave them out or null.
     */
    private AgentMessage deserializeUpdateWebConfigurationMessage(JSONObject o) throws JSONException {
        UpdateWebConfigurationMessage msg = new UpdateWebConfigurationMessage();
        msg.setServerUri(getString(o, SERVER_URI));
        msg.setRelayUri(optString(o, RELAY_URI));
        msg.setVerifyId(getString(o, VERIFY_ID));
        msg.setThreshold(optInt(o, THRESHOLD));
        deserializeCommon(msg, o);
        return msg;
    }
    
    /**
     * All four fields are put unconditionally; the reader treats relayUri and threshold as
     * optional.
     */
    private void serializeUpdateWebConfigurationMessage(UpdateWebConfigurationMessage msg, JSONObject o) throws JSONException {
        o.put(TYPE, UPDATE_WEB_CONFIG);
        o.put(SERVER_URI, msg.getServerUri());
        o.put(RELAY_URI, msg.getRelayUri());
        o.put(VERIFY_ID, msg.getVerifyId());
        o.put(THRESHOLD, msg.getThreshold());
        
        serializeCommon(msg, o);
    }
    
    /**
     * Keeps the parsed object as it came in, including its type and messageId keys, so
     * serializeUnknownMessage can write the same content back out.
     */
    private AgentMessage deserializeUnknownMessage(JSONObject o) throws JSONException {
        UnknownAgentMessage msg = new UnknownAgentMessage();
        msg.setType(getString(o, TYPE));
        msg.setMessage(o);
        deserializeCommon(msg, o);
        return msg;
    }
    
    /**
     * The ID must pass ServerId.isServerId or MessageDeserializationException is thrown before the
     * message is built. The config-test verification ID is optional and is checked only when
     * present.
     */
    private AgentServerInitMessage deserializeServerInitialMessage(JSONObject object)
    throws JSONException, MessageDeserializationException {
        AgentServerInitMessage msg = new AgentServerInitMessage();
        
        String id = getString(object, ID);
        String verifyId = optString(object, CONFIG_TEST_VERIFY_ID);
        
        if (!ServerId.isServerId(id)) {
            throw new MessageDeserializationException("invalid server ID: " + id);
        }
        
        if (verifyId != null) {
            checkDeserializedString("config test verification ID", verifyId);
        }
        
        msg.setId(new ServerId(id));
        msg.setConfigTestVerifyId(verifyId);
        deserializeCommon(msg, object);
        return msg;
    }
    
    /**
     * os and cpu are optional but are checked before anything else is read. Most fields use
     * Jettison's getString, getLong and getInt directly, so a missing required key raises
     * JSONException. remoteIp, remotePort, hostName and channelId are optional. The nested Java
     * info, relay info and Java home list are decoded by the context only when present.
     */
    private AgentMessage deserializeInitMessage(JSONObject o, SerializationContext context)
    throws JSONException, MessageDeserializationException {
        String os = optString(o, OS);
        if (os != null) {
            checkDeserializedString("os", os);
        }
        
        String cpu = optString(o, CPU);
        if (cpu != null) {
            checkDeserializedString("cpu", cpu);
        }
        
        AgentInitMessage msg = new AgentInitMessage();
        // Validated with AgentId.isAgentId before an AgentId is constructed; an invalid value is
        // reported as MessageDeserializationException instead of a JSONException.
        String id = o.getString(ID);
        if (!AgentId.isAgentId(id)) {
            throw new MessageDeserializationException("invalid agent ID: " + id);
        }
        msg.setId(new AgentId(id));
        msg.setName(o.getString(NAME));
        msg.setVersion(o.getString(VERSION));
        msg.setPropertyCookie(o.getString(PROPERTY_COOKIE));
        msg.setInvocationId(UUID.fromString(o.getString(INVOCATION_ID)));
        msg.setInvocationTime(o.getLong(INVOCATION_TIME));
        msg.setHardwareFingerprint(o.getString(HARDWARE_FINGERPRINT));
        msg.setIp(o.getString(IP));
        msg.setPort(o.getInt(PORT));
        msg.setRemoteIp(optString(o, REMOTE_IP));
        msg.setRemotePort(optInt(o, REMOTE_PORT));
        msg.setHostName(optString(o, HOST_NAME));
        msg.setHardwareAddress(o.getString(HARDWARE_ADDRESS));
        msg.setAgentHome(o.getString(AGENT_HOME));
        msg.setWorkDir(o.getString(WORK_DIR));
        msg.setPid(o.getInt(PID));
        msg.setChannelId(optString(o, CHANNEL_ID));
        // features is required: o.get throws JSONException when the key is missing, and the raw
        // value is handed to the context for AgentFeatures.
        msg.setFeatures(context.deserialize(AgentFeatures.class, o.get(FEATURES)));
        msg.setOs(os);
        msg.setCpu(cpu);
        
        JSONObject activeJavaInfo = optObject(o, ACTIVE_JAVA_INFO);
        if (activeJavaInfo != null) {
            msg.setActiveJavaInfo(context.deserialize(AgentJavaInfo.class, activeJavaInfo));
        }
        
        JSONObject configuredJavaInfo = optObject(o, CONFIGURED_JAVA_INFO);
        if (configuredJavaInfo != null) {
            msg.setConfiguredJavaInfo(context.deserialize(AgentJavaInfo.class, configuredJavaInfo));
        }
        
        JSONObject relayInfo = optObject(o, RELAY_INFO);
        if (relayInfo != null) {
            msg.setRelayInfo(context.deserialize(AgentRelayInfo.class, relayInfo));
        }
        
        JSONObject javaHomeInfoList = optObject(o, JAVA_HOME_INFO_LIST);
        if (javaHomeInfoList != null) {
            msg.setJavaHomeInfoList(context.deserialize(JavaHomeInfoList.class, javaHomeInfoList));
        }
        
        // Pairs with serializeInitMessage, which leaves this key out when the limit is zero.
        msg.setJavaHomeInfoListLimit(optInt(o, JAVA_HOME_INFO_LIST_LIMIT));
        
        deserializeCommon(msg, o);
        return msg;
    }
    
    /**
     * The verification ID is checked before any put. It is written even when null, and the reader
     * treats it as optional; getId must not be null.
     */
    private void serializeServerInitMessage(AgentServerInitMessage msg, JSONObject object)
    throws JSONException {
        String verifyId = msg.getConfigTestVerifyId();
        if (verifyId != null) {
            checkSerializedString("config test verification ID", verifyId);
        }
        
        object.put(TYPE, AGENT_SERVER_INIT);
        object.put(ID, msg.getId().getId());
        object.put(CONFIG_TEST_VERIFY_ID, verifyId);
        serializeCommon(msg, object);
    }
        
    /**
     * Mirror of deserializeInitMessage. os and cpu are checked before writing, scalar fields are
     * always put, nested objects are added only when non-null, and the list limit is added only
     * when nonzero. getId and getInvocationId are dereferenced, so they must not be null.
     */
    private void serializeInitMessage(AgentInitMessage msg, JSONObject o, SerializationContext context)
    throws JSONException {
        AgentJavaInfo activeJavaInfo = msg.getActiveJavaInfo();
        AgentJavaInfo configuredJavaInfo = msg.getConfiguredJavaInfo();
        AgentRelayInfo relayInfo = msg.getRelayInfo();
        JavaHomeInfoList javaHomeInfoList = msg.getJavaHomeInfoList();
        int javaHomeInfoListLimit = msg.getJavaHomeInfoListLimit();
        
        String os = msg.getOs();
        if (os != null) {
            checkSerializedString("os", os);
        }
        
        String cpu = msg.getCpu();
        if (cpu != null) {
            checkSerializedString("cpu", cpu);
        }
        
        o.put(TYPE, AGENT_INIT);
        o.put(ID, msg.getId().getId());
        o.put(NAME, msg.getName());
        o.put(VERSION, msg.getVersion());
        o.put(PROPERTY_COOKIE, msg.getPropertyCookie());
        o.put(INVOCATION_ID, msg.getInvocationId().toString());
        o.put(INVOCATION_TIME, msg.getInvocationTime());
        o.put(HARDWARE_FINGERPRINT, msg.getHardwareFingerprint());
        o.put(IP, msg.getIp());
        o.put(PORT, msg.getPort());
        o.put(REMOTE_IP, msg.getRemoteIp());
        o.put(REMOTE_PORT, msg.getRemotePort());
        o.put(HOST_NAME, msg.getHostName());
        o.put(HARDWARE_ADDRESS, msg.getHardwareAddress());
        o.put(AGENT_HOME, msg.getAgentHome());
        o.put(WORK_DIR, msg.getWorkDir());
        o.put(PID, msg.getPid());
        o.put(CHANNEL_ID, msg.getChannelId());
        o.put(FEATURES, (Object) context.serialize(msg.getFeatures()));
        o.put(OS, os);
        o.put(CPU, cpu);
        
        if (activeJavaInfo != null) {
            o.put(ACTIVE_JAVA_INFO, (Object) context.serialize(activeJavaInfo));
        }
        
        if (configuredJavaInfo != null) {
            o.put(CONFIGURED_JAVA_INFO, (Object) context.serialize(configuredJavaInfo));
        }
        
        if (relayInfo != null) {
            o.put(RELAY_INFO, (Object) context.serialize(relayInfo));
        }
        
        if (javaHomeInfoList != null) {
            o.put(JAVA_HOME_INFO_LIST, (Object) context.serialize(javaHomeInfoList));
        }
        
        if (javaHomeInfoListLimit != 0) {
            o.put(JAVA_HOME_INFO_LIST_LIMIT, javaHomeInfoListLimit);
        }
        
        serializeCommon(msg, o);
    }
    
    /**
     * Both SWID tag fields are required; a missing key fails the whole message.
     */
    private AgentMessage deserializeAgentLicenseUpdateMessage(JSONObject o) throws JSONException, MessageDeserializationException {
        AgentLicenseUpdateMessage msg = new AgentLicenseUpdateMessage();
        msg.setSwidTagName(getString(o, SWIDTAG_NAME));
        msg.setSwidTagText(getString(o, SWIDTAG_TEXT));
        deserializeCommon(msg, o);
        return msg;
    }
    
    /**
     * The active info is required (getObject), while the configured info is optional. After the
     * nested object is decoded, its vendor and version must be non-null and pass
     * checkDeserializedString, otherwise MessageDeserializationException is thrown. The active
     * home and the configured info are not checked here.
     */
    private AgentMessage deserializeJavaHomeConfigMessage(JSONObject o, SerializationContext context) throws JSONException, MessageDeserializationException {
        JSONObject active = getObject(o, ACTIVE_JAVA_INFO);
        JSONObject config = optObject(o, CONFIGURED_JAVA_INFO);
        
        JavaHomeConfigMessage msg = new JavaHomeConfigMessage();
        AgentJavaInfo activeInfo = context.deserialize(AgentJavaInfo.class, active);
        
        String vendor = activeInfo.getVendor();
        if (vendor == null) {
            throw new MessageDeserializationException("active vendor null");
        }
        
        String version = activeInfo.getVersion();
        if (version == null) {
            throw new MessageDeserializationException("active version null");
        }
        
        checkDeserializedString("active vendor", vendor);
        checkDeserializedString("active version", version);
        
        msg.setActiveJavaInfo(activeInfo);
        if (config != null) {
            msg.setConfiguredJavaInfo(context.deserialize(AgentJavaInfo.class, config));
        }
        deserializeCommon(msg, o);
        return msg;
    }
    
    /**
     * The list is decoded from the whole message object because serializeJavaHomeListMessage
     * flattened its keys into the top level, so the type and messageId keys are also passed to the
     * list deserializer.
     */
    private AgentMessage deserializeJavaHomeListMessage(JSONObject o, SerializationContext context) throws JSONException, MessageDeserializationException {
        JavaHomeInfoList list = context.deserialize(JavaHomeInfoList.class, o);
        JavaHomeListMessage msg = new JavaHomeListMessage();
        msg.setJavaHomeInfoList(list);
        
        deserializeCommon(msg, o);
        return msg;
    }
    
    /**
     * Called last by every writer. The message ID is written only when non-null, so ID-less
     * messages carry no messageId key.
     */
    private void serializeCommon(AgentMessage msg, JSONObject object) throws JSONException {
        String mid = msg.getMessageId();
        if (mid != null) {
            object.put(MESSAGE_ID, mid);
        }
    }

    /**
     * Called last by every reader. When the key is absent, setMessageId is not called, and the
     * message keeps whatever ID its constructor gave it.
     */
    private void deserializeCommon(AgentMessage msg, JSONObject object) throws JSONException {
        String mid = optString(object, MESSAGE_ID);
        if (mid != null) {
            msg.setMessageId(mid);
        }
    }
}
