/*
 * Maps a relay's connection test result between SetRelayCommTestResultMessage and a JSON object
 * that the caller supplies. serialize copies all seven fields under fixed keys. deserialize reads
 * the four text fields with optString and the three timestamps with getLong, which is how the
 * texts become optional and the times required. The root object is filled in place and returned,
 * and neither the type nor the context argument is used.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.proto.http.SetRelayCommTestResultMessage;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * The connection test result of a relay; the times are required, the texts optional.
 */
class TypeSerializerSetRelayCommTestResultMessage extends TypeSerializerBaseJSONObjectSingleType {
    private static final String API_TEST_URL = "apiTestUrl";
    private static final String WEBSOCKET_TEST_RESULT = "websocketTestResult";
    private static final String API_TEST_RESULT = "apiTestResult";
    private static final String RELAY_API_TEST_RESULT = "relayApiTestResult";
    private static final String SERVER_TEST_START = "serverTestStart";
    private static final String RELAY_TEST_START = "relayTestStart";
    private static final String RELAY_TEST_END = "relayTestEnd";

    TypeSerializerSetRelayCommTestResultMessage() {
        super(SetRelayCommTestResultMessage.class);
    }

    @Override
    public JSONObject serialize(Object object, Object root, SerializationContext context) throws JSONException {
        SetRelayCommTestResultMessage msg = (SetRelayCommTestResultMessage) object;
        JSONObject o = (JSONObject) root;
        // The text fields are put as they are, with no null check here.
        o.put(API_TEST_URL, msg.getApiTestUrl());
        o.put(WEBSOCKET_TEST_RESULT, msg.getWebsocketTestResult());
        o.put(API_TEST_RESULT, msg.getApiTestResult());
        o.put(RELAY_API_TEST_RESULT, msg.getRelayApiTestResult());
        // The three times are longs in milliseconds since the epoch; for example, relayTestStart
        // 1000 and relayTestEnd 1250 describe a 250 ms relay test.
        o.put(SERVER_TEST_START, msg.getServerTestStart());
        o.put(RELAY_TEST_START, msg.getRelayTestStart());
        o.put(RELAY_TEST_END, msg.getRelayTestEnd());
        return o;
    }

    @Override
    public SetRelayCommTestResultMessage deserialize(Class<?> type, Object root, SerializationContext context)
            throws JSONException, MessageDeserializationException {
        JSONObject o = (JSONObject) root;
        SetRelayCommTestResultMessage msg = new SetRelayCommTestResultMessage();
        msg.setApiTestUrl(optString(o, API_TEST_URL));
        msg.setWebsocketTestResult(optString(o, WEBSOCKET_TEST_RESULT));
        msg.setApiTestResult(optString(o, API_TEST_RESULT));
        msg.setRelayApiTestResult(optString(o, RELAY_API_TEST_RESULT));
        // Unlike the texts, the times go through getLong, the reader the class comment pairs with
        // required keys.
        msg.setServerTestStart(getLong(o, SERVER_TEST_START));
        msg.setRelayTestStart(getLong(o, RELAY_TEST_START));
        msg.setRelayTestEnd(getLong(o, RELAY_TEST_END));
        return msg;
    }
}
