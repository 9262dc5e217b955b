/*
 * Converts relay control messages to and from Jettison JSON objects. On write, serialize picks a
 * private writer by the message's runtime class. Each writer stores a "type" discriminator and its
 * own fields, then ends with serializeCommon, which adds the optional message id. On read,
 * deserialize dispatches either on that stored "type" string, when the caller asks for the base
 * RelayMessage, or on the requested class, and each reader applies deserializeCommon. A type
 * string that no branch recognises is kept whole as an UnknownRelayMessage, so it can be written
 * back out with only its type and id reapplied.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.RelayFeatures;
import com.torrotix.air.devilfish.agentcomm.RelayId;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.devilfish.agentcomm.proto.ws.r2s.RelayConnectionTestMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.r2s.RelayInitMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.r2s.RelayLogUploadRequestMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.r2s.RelayMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.r2s.RelayRestartMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.r2s.RelayServerInitMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.r2s.RelayShutdownMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.r2s.RelayUpgradeMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.r2s.UnknownRelayMessage;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

class TypeSerializerRelayMessage extends TypeSerializerCommon<JSONObject> {
    /**
     * These constants are JSON keys and type discriminators; each type value a writer stores must
     * equal the one tested in deserialize, or a round trip through the base type falls into the
     * unknown-message path.
     */
    private static final String TYPE = "type";
    private static final String RELAY_UPGRADE = "RelayUpgrade";
    private static final String RELAY_SHUTDOWN = "RelayShutdown";
    private static final String RELAY_RESTART = "RelayRestart";
    private static final String RELAY_CONNECTION_TEST = "RelayConnectionTest";
    private static final String RELAY_INIT = "RelayInit";
    private static final String RELAY_SERVER_INIT = "RelayServerInit";
    private static final String RELAY_LOG_UPLOAD_REQUEST = "RelayLogUploadRequest";
    private static final String MESSAGE_ID = "messageId";
    private static final String ID = "id";
    private static final String SERVER_TEST_START = "serverTestStart";
    private static final String TEST_FILE_DOWNLOAD_URL = "testFileDownloadUrl";
    private static final String UPGRADE_JAR_URL = "upgradeJarUrl";
    private static final String FEATURES = "features";
    private static final String PID = "pid";
    private static final String RELAY_HOME = "relayHome";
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

    @Override
    public JSONObject serialize(Object object, Object root,
            SerializationContext context) throws JSONException {
        
        // Fields are added to the root the caller passes in, such as a fresh object from
        // createSerializationRoot, and that same object is returned. Branches are tested in order,
        // so an object that passes several instanceof checks is written by the first one it
        // matches.
        JSONObject o = (JSONObject) root;
        if (object instanceof RelayConnectionTestMessage) {
            serializeConnectionTest((RelayConnectionTestMessage) object, o);
        }
        else if (object instanceof RelayRestartMessage) {
            serializeRestart((RelayRestartMessage) object, o);
        }
        else if (object instanceof RelayShutdownMessage) {
            serializeShutdown((RelayShutdownMessage) object, o);
        }
        else if (object instanceof RelayUpgradeMessage) {
            serializeUpgrade((RelayUpgradeMessage) object, o);
        }
        else if (object instanceof RelayInitMessage) {
            serializeInitMessage((RelayInitMessage) object, o, context);
        }
        else if (object instanceof RelayServerInitMessage) {
            serializeServerInitMessage((RelayServerInitMessage) object, o);
        }
        else if (object instanceof UnknownRelayMessage) {
            serializeUnknownMessage((UnknownRelayMessage) object, o);
        }
        else if(object instanceof RelayLogUploadRequestMessage) {
            serializeRelayLogUploadRequestMessage((RelayLogUploadRequestMessage) object, o);
        }
        else {
            // Any other class is rejected rather than written without a type discriminator.
            throw new RuntimeException("unimplemented type: "
                    + object.getClass().getName());
        }
        
        return o;
    }

    @Override
    public RelayMessage deserialize(Class<?> type, Object root,
            SerializationContext context) throws JSONException,
            MessageDeserializationException {
        JSONObject o = (JSONObject) root;
        
        // Read before branching because it drives the base-type dispatch and also appears in the
        // final error message.
        String stype = getString(o, TYPE);
        
        // When the base class is requested, the stored type string chooses the subclass; for
        // example {"type":"RelayUpgrade","upgradeJarUrl":"u"} yields a RelayUpgradeMessage whose
        // jar URL is "u".
        if (type == RelayMessage.class) {
            if (stype.equals(RELAY_CONNECTION_TEST)) {
                return deserializeConnectionTest(o);
            }
            else if (stype.equals(RELAY_RESTART)) {
                return withCommon(new RelayRestartMessage(), o);
            }
            else if (stype.equals(RELAY_SHUTDOWN)) {
                return withCommon(new RelayShutdownMessage(), o);
            }
            else if (stype.equals(RELAY_UPGRADE)) {
                return deserializeUpgrade(o);
            }
            else if (stype.equals(RELAY_INIT)) {
                return deserializeInitMessage(o, context);
            }
            else if (stype.equals(RELAY_SERVER_INIT)) {
                return deserializeServerInitialMessage(o);
            }
            else if(stype.equals(RELAY_LOG_UPLOAD_REQUEST)) {
                return deserializeRelayLogUploadRequestMessage(o);
            }
            else {
                // An unrecognised type string is not an error here: the whole object is wrapped,
                // so message kinds this code does not model can still be carried and written back
                // out.
                return deserializeUnknownMessage(o);
            }
        }
        else if (type == RelayConnectionTestMessage.class) {
            return deserializeConnectionTest(o);
        }
        else if (type == RelayRestartMessage.class) {
            return withCommon(new RelayRestartMessage(), o);
        }
        else if (type == RelayShutdownMessage.class) {
            return withCommon(new RelayShutdownMessage(), o);
        }
        else if (type == RelayUpgradeMessage.class) {
            return deserializeUpgrade(o);
        }
        else if (type == RelayInitMessage.class) {
            return deserializeInitMessage(o, context);
        }
        else if (type == RelayServerInitMessage.class) {
            return deserializeServerInitialMessage(o);
        }
        else if (type == UnknownRelayMessage.class) {
            return deserializeUnknownMessage(o);
        }
        else if (type == RelayLogUploadRequestMessage.class) {
            return deserializeRelayLogUploadRequestMessage(o);
        }
        else {
            throw new RuntimeException("unimplemented message type: "
                    + stype);
        }
    }

    @Override
    public List<Class<?>> getKnownTypes() {
        // Each listed class has a matching branch in deserialize; RelayMessage is included so a
        // caller can decode without knowing the concrete kind in advance.
        return Arrays.<Class<?>>asList(RelayMessage.class,
                RelayConnectionTestMessage.class,
                RelayRestartMessage.class,
                RelayShutdownMessage.class,
                RelayUpgradeMessage.class,
                RelayInitMessage.class,
                RelayServerInitMessage.class,
                UnknownRelayMessage.class,
                RelayLogUploadRequestMessage.class);
    }

    @Override
    public JSONObject createSerializationRoot() {
        // An empty object, which serialize then fills in place.
        return new JSONObject();
    }

    @Override
    public JSONObject parseSerializationRoot(String json) throws JSONException {
        // Jettison throws JSONException when the text is not a valid JSON object.
        return new JSONObject(json);
    }

    private void serializeUpgrade(RelayUpgradeMessage msg, JSONObject o) throws JSONException {
        o.put(TYPE, RELAY_UPGRADE);
        o.put(UPGRADE_JAR_URL, msg.getUpgradeJarUrl());
        serializeCommon(msg, o);
    }

    private void serializeUnknownMessage(UnknownRelayMessage msg, JSONObject o) throws JSONException {
        // copy every field of the original message, then write its type back
        JSONObject m = msg.getMessage();
        Iterator<String> i = m.keys();
        while (i.hasNext()) {
            String k = i.next();
            o.put(k, m.get(k));
        }
        o.put(TYPE, msg.getType().toString());
        // Runs after the copy, so a non-null message id replaces any messageId copied from the
        // original, while a null id leaves the copied value in place.
        serializeCommon(msg, o);
    }

    private void serializeShutdown(RelayShutdownMessage msg, JSONObject o) throws JSONException {
        o.put(TYPE, RELAY_SHUTDOWN);
        serializeCommon(msg, o);
    }

    private void serializeRestart(RelayRestartMessage msg, JSONObject o) throws JSONException {
        o.put(TYPE, RELAY_RESTART);
        serializeCommon(msg, o);
    }

    private void serializeConnectionTest(RelayConnectionTestMessage msg, JSONObject o) throws JSONException {
        o.put(TYPE, RELAY_CONNECTION_TEST);
        o.put(TEST_FILE_DOWNLOAD_URL, msg.getTestFileDownloadUrl());
        // The start value travels as a JSON number and is read back as a long by
        // deserializeConnectionTest.
        o.put(SERVER_TEST_START, msg.getServerTestStart());
        serializeCommon(msg, o);
    }
    
    private void serializeRelayLogUploadRequestMessage(RelayLogUploadRequestMessage msg, JSONObject o) throws JSONException {
        o.put(TYPE, RELAY_LOG_UPLOAD_REQUEST);
        serializeCommon(msg, o);
    }
    
    private RelayMessage deserializeRelayLogUploadRequestMessage(JSONObject o) throws JSONException {
        RelayLogUploadRequestMessage msg = new RelayLogUploadRequestMessage();
        deserializeCommon(msg, o);
        return msg;
    }

    private RelayMessage deserializeConnectionTest(JSONObject o) throws JSONException {
        RelayConnectionTestMessage msg = new RelayConnectionTestMessage();
        msg.setTestFileDownloadUrl(getString(o, TEST_FILE_DOWNLOAD_URL));
        msg.setServerTestStart(getLong(o, SERVER_TEST_START));
        deserializeCommon(msg, o);
        return msg;
    }

    private RelayMessage deserializeUpgrade(JSONObject o) throws JSONException {
        RelayUpgradeMessage msg = new RelayUpgradeMessage();
        msg.setUpgradeJarUrl(getString(o, UPGRADE_JAR_URL));
        deserializeCommon(msg, o);
        return msg;
    }

    private RelayMessage deserializeUnknownMessage(JSONObject o) throws JSONException {
        UnknownRelayMessage msg = new UnknownRelayMessage();
        msg.setType(getString(o, TYPE));
        // The whole incoming object, including its type and messageId keys, becomes the message
        // body, which lets serializeUnknownMessage copy every field back out later.
        msg.setMessage(o);
        deserializeCommon(msg, o);
        return msg;
    }

    private RelayServerInitMessage deserializeServerInitialMessage(
            JSONObject object) throws JSONException,
            MessageDeserializationException {
        
        RelayServerInitMessage msg = new RelayServerInitMessage();
        String id = getString(object, ID);
        
        // The id is validated before a ServerId is built, so a rejected value surfaces as
        // MessageDeserializationException carrying that value instead of producing a partly built
        // message.
        if (!ServerId.isServerId(id)) {
            throw new MessageDeserializationException("invalid server ID: " + id);
        }
        
        msg.setId(new ServerId(id));
        deserializeCommon(msg, object);
        return msg;
    }

    private RelayMessage deserializeInitMessage(JSONObject o, SerializationContext context) throws JSONException, MessageDeserializationException {
        RelayInitMessage msg = new RelayInitMessage();
        // Required fields use Jettison's own getters, which throw JSONException when the key is
        // absent.
        String id = o.getString(ID);
        if (!RelayId.isRelayId(id)) {
            throw new MessageDeserializationException("invalid relay ID: " + id);
        }
        msg.setId(new RelayId(id));
        msg.setName(o.getString(NAME));
        msg.setVersion(o.getString(VERSION));
        // UUID.fromString throws IllegalArgumentException, not JSONException, when the invocation
        // id is malformed.
        msg.setInvocationId(UUID.fromString(o.getString(INVOCATION_ID)));
        msg.setInvocationTime(o.getLong(INVOCATION_TIME));
        msg.setHardwareFingerprint(o.getString(HARDWARE_FINGERPRINT));
        msg.setIp(o.getString(IP));
        msg.setPort(o.getInt(PORT));
        // remoteIp, hostName and channelId go through the optString helper, and remotePort uses
        // Jettison's optInt, which gives 0 when the key is missing, so these four keys may be left
        // out of the JSON.
        msg.setRemoteIp(optString(o, REMOTE_IP));
        msg.setRemotePort(o.optInt(REMOTE_PORT));
        msg.setHostName(optString(o, HOST_NAME));
        msg.setHardwareAddress(o.getString(HARDWARE_ADDRESS));
        msg.setRelayHome(o.getString(RELAY_HOME));
        msg.setPid(o.getInt(PID));
        msg.setChannelId(optString(o, CHANNEL_ID));
        // The nested features value is decoded by the context for RelayFeatures, mirroring the
        // context.serialize call in serializeInitMessage.
        msg.setFeatures(context.deserialize(RelayFeatures.class, o.get(FEATURES)));
        deserializeCommon(msg, o);
        return msg;
    }

    private void serializeServerInitMessage(RelayServerInitMessage msg, JSONObject object) throws JSONException {
        object.put(TYPE, RELAY_SERVER_INIT);
        // Only the string form of the server id is stored; deserializeServerInitialMessage
        // rebuilds it and checks it with ServerId.isServerId.
        object.put(ID, msg.getId().getId());
        serializeCommon(msg, object);
    }

    private void serializeInitMessage(RelayInitMessage msg, JSONObject o, SerializationContext context) throws JSONException {
        o.put(TYPE, RELAY_INIT);
        o.put(ID, msg.getId().getId());
        o.put(NAME, msg.getName());
        o.put(VERSION, msg.getVersion());
        // Stored in string form so that deserializeInitMessage can parse it back with
        // UUID.fromString.
        o.put(INVOCATION_ID, msg.getInvocationId().toString());
        o.put(INVOCATION_TIME, msg.getInvocationTime());
        o.put(HARDWARE_FINGERPRINT, msg.getHardwareFingerprint());
        o.put(IP, msg.getIp());
        o.put(PORT, msg.getPort());
        o.put(REMOTE_IP, msg.getRemoteIp());
        o.put(REMOTE_PORT, msg.getRemotePort());
        o.put(HOST_NAME, msg.getHostName());
        o.put(HARDWARE_ADDRESS, msg.getHardwareAddress());
        o.put(RELAY_HOME, msg.getRelayHome());
        o.put(PID, msg.getPid());
        o.put(CHANNEL_ID, msg.getChannelId());
        // The cast makes the compiler choose JSONObject.put(String, Object) for the nested
        // features value returned by the context.
        o.put(FEATURES, (Object) context.serialize(msg.getFeatures()));
        serializeCommon(msg, o);
    }
    
    private void serializeCommon(RelayMessage msg, JSONObject object) throws JSONException {
        String mid = msg.getMessageId();
        // The messageId key is written only when an id is set, so a message without one carries no
        // such key.
        if (mid != null) {
            object.put(MESSAGE_ID, mid);
        }
    }

    /**
     * Generic, so the two message kinds without a body can be built, filled and returned with
     * their concrete type in a single expression.
     */
    private <T extends RelayMessage> T withCommon(T msg, JSONObject object) throws JSONException {
        deserializeCommon(msg, object);
        return msg;
    }

    private void deserializeCommon(RelayMessage msg, JSONObject object) throws JSONException {
        String mid = optString(object, MESSAGE_ID);
        // Sets the id only when a non-null value is read, so an absent messageId leaves whatever
        // id the new message holds by default.
        if (mid != null) {
            msg.setMessageId(mid);
        }
    }
}
