/*
 * Maps a SetCommandOutcomeMessage to and from a JSON object holding the expected command state and
 * version, the outcome, a string-to-string map of output properties and a set of strings for the
 * secure ones. Enums travel as their constant names, and the two collections go through the base
 * helpers toJson, optMap and optSet.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.proto.http.CommandOutcome;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;
import com.torrotix.air.devilfish.agentcomm.proto.http.SetCommandOutcomeMessage;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * {"expectedState":"RUNNING","expectedStateVersion":1,"outcome":"SUCCESS","outputProperties":{..},
 * "secureOutputProperties":[..]}; the two property keys are optional.
 */
class TypeSerializerSetCommandOutcomeMessage extends TypeSerializerBaseJSONObjectSingleType {
    private static final String EXPECTED_STATE = "expectedState";
    private static final String EXPECTED_STATE_VERSION = "expectedStateVersion";
    private static final String OUTCOME = "outcome";
    private static final String OUTPUT_PROPERTIES = "outputProperties";
    private static final String SECURE_OUTPUT_PROPERTIES = "secureOutputProperties";

    TypeSerializerSetCommandOutcomeMessage() {
        super(SetCommandOutcomeMessage.class);
    }

    @Override
    public JSONObject serialize(Object object, Object root, SerializationContext context) throws JSONException {
        SetCommandOutcomeMessage msg = (SetCommandOutcomeMessage) object;
        JSONObject o = (JSONObject) root;
        // getExpectedState and getOutcome must be non-null, since name() is called on each.
        o.put(EXPECTED_STATE, msg.getExpectedState().name());
        o.put(EXPECTED_STATE_VERSION, msg.getExpectedStateVersion());
        o.put(OUTCOME, msg.getOutcome().name());
        o.put(OUTPUT_PROPERTIES, toJson(msg.getOutputProperties()));
        // The array follows the set's iteration order, which for a HashSet is not fixed, so two
        // writes of equal sets may differ in order.
        o.put(SECURE_OUTPUT_PROPERTIES, toJson(msg.getSecureOutputProperties()));
        return o;
    }

    @Override
    public SetCommandOutcomeMessage deserialize(Class<?> type, Object root, SerializationContext context)
            throws JSONException, MessageDeserializationException {
        JSONObject o = (JSONObject) root;
        SetCommandOutcomeMessage msg = new SetCommandOutcomeMessage();
        // valueOf throws IllegalArgumentException for a name with no matching constant in
        // CommandState or CommandOutcome.
        msg.setExpectedState(CommandState.valueOf(getString(o, EXPECTED_STATE)));
        msg.setExpectedStateVersion(getInt(o, EXPECTED_STATE_VERSION));
        msg.setOutcome(CommandOutcome.valueOf(getString(o, OUTCOME)));
        msg.setOutputProperties(optMap(o, OUTPUT_PROPERTIES));
        // optSet reads into a new HashSet, so duplicate names in the array collapse to one; a
        // missing key gives null, an empty array an empty set.
        msg.setSecureOutputProperties(optSet(o, SECURE_OUTPUT_PROPERTIES));
        return msg;
    }
}
