/*
 * Converts agent messages to and from Jettison JSON objects, with a "type" key telling the message
 * kinds apart. serialize picks a private writer by the object's exact runtime class. Each writer
 * puts the type string, the message's own fields and then the optional message id into the root
 * the caller supplies. deserialize either dispatches on the stored type string when asked for the
 * base AgentMessage, falling back to an unknown-message wrapper, or, when asked for a concrete
 * class, first checks that the stored string matches that class. Every reader ends by copying the
 * message id through deserializeCommon, and the init message hands its nested features and relay
 * info to the SerializationContext.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.AgentFeatures;
import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentConnectionTestMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentInitMessage;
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
 * JSON serializer for agent messages.
 */
class TypeSerializerAgentMessage extends TypeSerializerCommon<JSONObject> {
	//
	// Serialized form: JSON
	//

	private static final String TYPE = "type";

	/**
	 * Values of the type key. serialize writes them and deserialize compares them with equals, so
	 * each must stay identical on both sides and distinct from the others, or a message is decoded
	 * as the wrong kind or as unknown.
	 */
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
	 * Only this value starts in lower case; because matching uses equals, it is case-sensitive and
	 * must be written and read exactly as it stands.
	 */
	private static final String REVERT_WEB_CONFIG = "revertWebConfiguration";
	private static final String UPDATE_WEB_CONFIG = "UpdateWebConfiguration";
	private static final String AGENT_LOG_UPLOAD_REQUEST = "AgentLogUploadRequest";
	private static final String AGENT_LICENSE_UPDATE = "AgentLicenseUpdate";

	/**
	 * Optional key shared by every message kind, written only when a message has a non-null id,
	 * through serializeCommon and deserializeCommon.
	 */
	private static final String MESSAGE_ID = "messageId";

	private static final String NEW_STATE_VERSION = "newStateVersion";
	private static final String NEW_STATE = "newState";
	private static final String OLD_STATE = "oldState";
	private static final String LOG_STREAMING_MODE = "logStreamingMode";
	/**
	 * Shared by three kinds: a command UUID for state change and log streaming mode, an agent id
	 * for init, and a server id for server init.
	 */
	private static final String ID = "id";
	private static final String PROPERTY_COOKIE = "propertyCookie";
	private static final String SERVER_TEST_START = "serverTestStart";
	private static final String TEST_FILE_DOWNLOAD_URL = "testFileDownloadUrl";
	private static final String UPGRADE_JAR_URL = "upgradeJarUrl";
	private static final String SERVER_URI = "serverUri";
	private static final String RELAY_URI = "relayUri";
	private static final String VERIFY_ID  = "verifyId";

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
	/**
	 * Both license keys are always written by the writer and read back with getString.
	 */
	private static final String SWIDTAG_NAME = "swidTagName";
	private static final String SWIDTAG_TEXT = "swidTagText";

	/**
	 * Dispatch uses getClass() equality, not instanceof, so a subclass of a listed message falls
	 * through to the exception even when its parent is supported. Root must be a JSONObject or the
	 * cast fails; the same root is returned after being filled in.
	 */
	@Override
	public JSONObject serialize(final Object object, Object root, SerializationContext context) throws JSONException {
		final JSONObject o = (JSONObject) root;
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
			// Only the init message needs the context, to serialize its nested features and relay
			// info.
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

		else {
			throw new RuntimeException("unimplemented type: " + object.getClass().getName());
		}
		return o;
	}

	/**
	 * Works in two modes: asked for AgentMessage, the type string alone chooses the reader; asked
	 * for a concrete class, the string must equal that class's constant. For example
	 * {"type":"AgentRestart","messageId":"m1"} read as AgentMessage gives an AgentRestartMessage
	 * with id m1, while the same object read as AgentShutdownMessage throws from
	 * checkTypeConsistency.
	 */
	@Override
	public AgentMessage deserialize(Class<?> type, Object root, SerializationContext context)
			throws JSONException, MessageDeserializationException {
		final JSONObject o = (JSONObject) root;
		// Read before the branch so that both modes share it; the concrete-class branches use it
		// only for the consistency check.
		final String stype = getString(o, TYPE);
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
				// Restart and shutdown carry no fields of their own, so a fresh instance only
				// takes the common message id from the object.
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
			// Any unmatched type string still decodes, into an UnknownAgentMessage that keeps the
			// whole JSON object.
			return deserializeUnknownMessage(o);
		}
		else if (type == CommandStateChangeMessage.class) {
			// Each concrete branch checks before reading, so a mislabelled object fails before any
			// field is parsed.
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
		} else if (type == RevertWebConfigurationMessage.class) {
			checkTypeConsistency(REVERT_WEB_CONFIG, stype, RevertWebConfigurationMessage.class);
			return withCommon(new RevertWebConfigurationMessage(), o);
		} else if (type == UpdateWebConfigurationMessage.class) {
			checkTypeConsistency(UPDATE_WEB_CONFIG, stype, UpdateWebConfigurationMessage.class);
			return deserializeUpdateWebConfigurationMessage(o);
		} else if (type == AgentLogUploadRequestMessage.class) {
			checkTypeConsistency(AGENT_LOG_UPLOAD_REQUEST, stype, AgentLogUploadRequestMessage.class);
			return deserializeAgentLogUploadRequestMessage(o);
		} else if (type == AgentLicenseUpdateMessage.class) {
			checkTypeConsistency(AGENT_LICENSE_UPDATE, stype, AgentLicenseUpdateMessage.class);
			return deserializeAgentLicenseUpdateMessage(o);
		}
		else if (type == UnknownAgentMessage.class) {
			// No consistency check here: any type string is accepted for the unknown wrapper.
			return deserializeUnknownMessage(o);
		}

		// Reached only for a requested class with no branch above; every class in getKnownTypes
		// has a branch.
		throw new RuntimeException("unimplemented message type: " + stype);
	}

	/**
	 * Throws a RuntimeException rather than MessageDeserializationException, so a mismatch escapes
	 * handlers written only for the declared checked exceptions. The actual value comes from the
	 * input, so it is escaped before it goes into the text.
	 */
	private void checkTypeConsistency(String xstype, String stype, Class<? extends AgentMessage> t) {
		// the type was encoded already by whoever called this serializer, verify that the
		// target server message type actually matches what was encoded
		if (!xstype.equals(stype)) {
			throw new RuntimeException(String.format(
					"target server message type does not match encoded type: target=%s expected=%s actual=%s",
					t.getSimpleName(), xstype, StringUtil.escapeJava(stype)));
		}
	}

	/**
	 * Lists the fifteen classes that deserialize accepts; serialize has no branch for an object
	 * whose class is exactly AgentMessage, so such an object would throw there.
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
				AgentLicenseUpdateMessage.class
			);
	}

	@Override
	public JSONObject createSerializationRoot() {
		return new JSONObject();
	}

	@Override
	public JSONObject parseSerializationRoot(String json) throws JSONException {
		return new JSONObject(json);
	}

	private void serializeUpgrade(AgentUpgradeMessage msg, JSONObject o) throws JSONException {
		o.put(TYPE, AGENT_UPGRADE);
		o.put(UPGRADE_JAR_URL, msg.getUpgradeJarUrl());
		serializeCommon(msg, o);
	}

	/**
	 * Copies every stored key first and writes the type and message id afterwards, so those two
	 * come from the message's own fields and replace any copied values. When the message id is
	 * null, the copied one, if any, stays.
	 */
	private void serializeUnknownMessage(UnknownAgentMessage msg, JSONObject o) throws JSONException {
		JSONObject m = msg.getMessage();
		for (Iterator<String> i = m.keys(); i.hasNext();) {
			String k = i.next();
			o.put(k, m.get(k));
		}
		o.put(TYPE, msg.getType().toString());
		serializeCommon(msg, o);
	}

	private void serializeRevertWebConfig(RevertWebConfigurationMessage msg, JSONObject o) throws JSONException {
		// Only the type key and the common message id are written for this message.
		o.put(TYPE, REVERT_WEB_CONFIG);
		serializeCommon(msg, o);
	}

	/**
	 * Sets the message id on a message that is already built and returns it, so messages without
	 * fields can be built in one expression.
	 */
	private AgentMessage withCommon(AgentMessage msg, JSONObject o) throws JSONException {
		deserializeCommon(msg, o);
		return msg;
	}

	private void serializeShutdown(AgentShutdownMessage msg, JSONObject o) throws JSONException {
		o.put(TYPE, AGENT_SHUTDOWN);
		serializeCommon(msg, o);
	}

	private void serializeRestart(AgentRestartMessage msg, JSONObject o) throws JSONException {
		o.put(TYPE, AGENT_RESTART);
		serializeCommon(msg, o);
	}

	private void serializeConnectionTest(AgentConnectionTestMessage msg, JSONObject o) throws JSONException {
		o.put(TYPE, AGENT_CONNECTION_TEST);
		o.put(TEST_FILE_DOWNLOAD_URL, msg.getTestFileDownloadUrl());
		o.put(SERVER_TEST_START, msg.getServerTestStart());
		serializeCommon(msg, o);
	}

	private void serializeCookieMismatch(PropertyCookieMismatchMessage msg, JSONObject o) throws JSONException {
		o.put(TYPE, PROPERTY_COOKIE_MISMATCH);
		o.put(PROPERTY_COOKIE, msg.getPropertyCookie());
		serializeCommon(msg, o);
	}

	private void serializeStreamingMode(CommandLogStreamingModeMessage msg, JSONObject o) throws JSONException {
		o.put(TYPE, COMMAND_LOG_STREAMING_MODE);
		// getCommandId must be non-null here or toString throws; the UUID travels as its string
		// form and is parsed back with UUID.fromString.
		o.put(ID, msg.getCommandId().toString());
		o.put(LOG_STREAMING_MODE, msg.isLogStreamingMode());
		serializeCommon(msg, o);
	}

	private void serializeStateChange(CommandStateChangeMessage msg, JSONObject o) throws JSONException {
		o.put(TYPE, COMMAND_STATE_CHANGE);
		o.put(ID, msg.getCommandId().toString());
		// Old state is optional: it is written only when set, and deserializeStateChange maps a
		// null optString result back to a null old state. New state has no such guard and must be
		// non-null.
		if (msg.getOldState() != null) {
			o.put(OLD_STATE, msg.getOldState().name());
		}
		o.put(NEW_STATE, msg.getNewState().name());
		o.put(NEW_STATE_VERSION, msg.getNewStateVersion());
		serializeCommon(msg, o);
	}
	private void serializeAgentLicenseUpdateMessage(AgentLicenseUpdateMessage msg, JSONObject o) throws JSONException {
		o.put(TYPE, AGENT_LICENSE_UPDATE);
		o.put(SWIDTAG_NAME, msg.getSwidTagName());
		o.put(SWIDTAG_TEXT, msg.getSwidtagText());
		serializeCommon(msg, o);
	}
	/**
	 * Carries no fields beyond the type and the message id.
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
	 * Enum values travel by name(), so renaming a CommandState constant breaks decoding of text
	 * written with the old name. valueOf throws IllegalArgumentException for an unknown name, as
	 * UUID.fromString does for a malformed id.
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

	private AgentMessage deserializeCommandLogStreamingMode(JSONObject o) throws JSONException {
		CommandLogStreamingModeMessage msg = new CommandLogStreamingModeMessage();
		msg.setCommandId(UUID.fromString(getString(o, ID)));
		msg.setLogStreamingMode(getBoolean(o, LOG_STREAMING_MODE));
		deserializeCommon(msg, o);
		return msg;
	}

	private AgentMessage deserializeCookieMismatch(JSONObject o) throws JSONException {
		PropertyCookieMismatchMessage msg = new PropertyCookieMismatchMessage();
		// Read with optString, so the cookie can be null here, unlike in the init message, which
		// reads it with getString.
		msg.setPropertyCookie(optString(o, PROPERTY_COOKIE));
		deserializeCommon(msg, o);
		return msg;
	}

	private AgentMessage deserializeConnectionTest(JSONObject o) throws JSONException {
		AgentConnectionTestMessage msg = new AgentConnectionTestMessage();
		msg.setTestFileDownloadUrl(getString(o, TEST_FILE_DOWNLOAD_URL));
		msg.setServerTestStart(getLong(o, SERVER_TEST_START));
		deserializeCommon(msg, o);
		return msg;
	}

	private AgentMessage deserializeUpgrade(JSONObject o) throws JSONException {
		AgentUpgradeMessage msg = new AgentUpgradeMessage();
		msg.setUpgradeJarUrl(getString(o, UPGRADE_JAR_URL));
		deserializeCommon(msg, o);
		return msg;
	}

	private AgentMessage deserializeUpdateWebConfigurationMessage(JSONObject o) throws JSONException {
		UpdateWebConfigurationMessage msg = new UpdateWebConfigurationMessage();
		msg.setServerUri(getString(o, SERVER_URI));
		// Relay URI is the only field here read with optString; server URI and verify id go
		// through getString.
		msg.setRelayUri(optString(o, RELAY_URI));
		msg.setVerifyId(getString(o, VERIFY_ID));
		deserializeCommon(msg, o);
		return msg;
	}

	private void serializeUpdateWebConfigurationMessage(UpdateWebConfigurationMessage msg, JSONObject o) throws JSONException {
		o.put(TYPE, UPDATE_WEB_CONFIG);
		o.put(SERVER_URI, msg.getServerUri());
		o.put(RELAY_URI, msg.getRelayUri());
		o.put(VERIFY_ID, msg.getVerifyId());
		serializeCommon(msg, o);
	}

	private AgentMessage deserializeUnknownMessage(JSONObject o) throws JSONException {
		UnknownAgentMessage msg = new UnknownAgentMessage();
		// Type is kept as the raw string and o itself, type and message id included, is passed to
		// setMessage; serializeUnknownMessage later copies it back key by key.
		msg.setType(getString(o, TYPE));
		msg.setMessage(o);
		deserializeCommon(msg, o);
		return msg;
	}

	private AgentServerInitMessage deserializeServerInitialMessage(JSONObject object) throws JSONException, MessageDeserializationException{
		AgentServerInitMessage msg = new AgentServerInitMessage();
		// The id is checked with ServerId.isServerId before a ServerId is built, so a malformed id
		// fails with the declared checked MessageDeserializationException.
		String id = getString(object, ID);
		if (!ServerId.isServerId(id)) {
			throw new MessageDeserializationException("invalid server ID: " + id);
		}
		msg.setId(new ServerId(id));
		deserializeCommon(msg, object);
		return msg;
	}

	private AgentMessage deserializeInitMessage(JSONObject o, SerializationContext context)
			throws JSONException, MessageDeserializationException {
		final AgentInitMessage msg = new AgentInitMessage();
		// Unlike the other readers, this one uses JSONObject's own getters for most fields, and
		// these throw JSONException when a key is missing. Only remote ip, remote port, host name
		// and channel id go through the optional helpers.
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
		// Nested values are decoded through the context. Features are required, because get throws
		// when the key is absent.
		msg.setFeatures(context.deserialize(AgentFeatures.class, o.get(FEATURES)));
		Object ri = o.opt(RELAY_INFO);
		// isNull is true both for a missing key and for an explicit JSON null, so either one
		// leaves relay info unset. This matches serializeInitMessage, which omits the key when
		// relay info is null.
		if (!o.isNull(RELAY_INFO)) {
			msg.setRelayInfo(context.deserialize(AgentRelayInfo.class, ri));
		}
		deserializeCommon(msg, o);
		return msg;
	}

	private void serializeServerInitMessage(AgentServerInitMessage msg, JSONObject object) throws JSONException {
		object.put(TYPE, AGENT_SERVER_INIT);
		// getId must be non-null; the raw id string is what deserializeServerInitialMessage
		// validates on the way back.
		object.put(ID, msg.getId().getId());
		serializeCommon(msg, object);
	}

	private void serializeInitMessage(final AgentInitMessage msg, JSONObject o, SerializationContext context)
			throws JSONException {
		// Writes every key that deserializeInitMessage reads, optional ones included. getId and
		// getInvocationId must be non-null or the calls on them throw.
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
		// Features are always serialized through the context because the reader requires them;
		// relay info is added only when present.
		o.put(FEATURES, context.serialize(msg.getFeatures()));
		if (msg.getRelayInfo() != null) {
			o.put(RELAY_INFO, context.serialize(msg.getRelayInfo()));
		}
		serializeCommon(msg, o);
	}
	/**
	 * Both license fields are read with getString, mirroring the writer, which always puts them.
	 */
	private AgentMessage deserializeAgentLicenseUpdateMessage(JSONObject o) throws JSONException, MessageDeserializationException {
		AgentLicenseUpdateMessage msg = new AgentLicenseUpdateMessage();

		msg.setSwidTagName(getString(o, SWIDTAG_NAME));
		msg.setSwidTagText(getString(o, SWIDTAG_TEXT));

		deserializeCommon(msg, o);
		return msg;
	}

	/**
	 * A null message id writes no key, so on the way back deserializeCommon does not call
	 * setMessageId.
	 */
	private void serializeCommon(AgentMessage msg, JSONObject object) throws JSONException {
		String mid = msg.getMessageId();
		if (mid != null) {
			object.put(MESSAGE_ID, mid);
		}
	}

	/**
	 * Called last in every reader, after the type-specific fields, and sets the id only when
	 * optString gives a non-null value.
	 */
	private void deserializeCommon(AgentMessage msg, JSONObject object) throws JSONException {
		String mid = optString(object, MESSAGE_ID);
		if (mid != null) {
			msg.setMessageId(mid);
		}
	}
}
