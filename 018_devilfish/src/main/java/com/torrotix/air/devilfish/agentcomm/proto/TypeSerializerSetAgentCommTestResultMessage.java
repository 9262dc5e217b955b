/*
 * Maps a SetAgentCommTestResultMessage to and from a flat JSON object holding the tested API URL,
 * the websocket and API result texts, and three long values named for the server and agent test
 * start and the agent test end.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.proto.http.SetAgentCommTestResultMessage;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * The connection test result of an agent; the times are required, the texts optional.
 */
class TypeSerializerSetAgentCommTestResultMessage extends TypeSerializerBaseJSONObjectSingleType {
    private static final String API_TEST_URL = "apiTestUrl";
    private static final String WEBSOCKET_TEST_RESULT = "websocketTestResult";
    private static final String API_TEST_RESULT = "apiTestResult";
    private static final String SERVER_TEST_START = "serverTestStart";
    private static final String AGENT_TEST_START = "agentTestStart";
    private static final String AGENT_TEST_END = "agentTestEnd";

    /**
     * Passes the one class handled to the base, which reports it from getKnownTypes and supplies
     * the JSONObject root.
     */
    TypeSerializerSetAgentCommTestResultMessage() {
        super(SetAgentCommTestResultMessage.class);
    }

    @Override
    public JSONObject serialize(Object object, Object root, SerializationContext context) throws JSONException {
        SetAgentCommTestResultMessage msg = (SetAgentCommTestResultMessage) object;
        JSONObject o = (JSONObject) root;
        // The URL and result texts go in through put, which under Jettison leaves a null out, so a
        // message with a null apiTestResult writes no such key.
        o.put(API_TEST_URL, msg.getApiTestUrl());
        o.put(WEBSOCKET_TEST_RESULT, msg.getWebsocketTestResult());
        o.put(API_TEST_RESULT, msg.getApiTestResult());
        o.put(SERVER_TEST_START, msg.getServerTestStart());
        o.put(AGENT_TEST_START, msg.getAgentTestStart());
        o.put(AGENT_TEST_END, msg.getAgentTestEnd());
        return o;
    }

    @Override
    public SetAgentCommTestResultMessage deserialize(Class<?> type, Object root, SerializationContext context)
            throws JSONException, MessageDeserializationException {
        JSONObject o = (JSONObject) root;
        SetAgentCommTestResultMessage msg = new SetAgentCommTestResultMessage();
        msg.setApiTestUrl(optString(o, API_TEST_URL));
        msg.setWebsocketTestResult(optString(o, WEBSOCKET_TEST_RESULT));
        msg.setApiTestResult(optString(o, API_TEST_RESULT));
        // The three times are read with getLong after the optional texts; msg is returned only at
        // the end, so a missing or bad time fails the whole read and no partly filled message
        // escapes.
        msg.setServerTestStart(getLong(o, SERVER_TEST_START));
        msg.setAgentTestStart(getLong(o, AGENT_TEST_START));
        msg.setAgentTestEnd(getLong(o, AGENT_TEST_END));
        return msg;
    }
}
