/*
 * Writes a list message of command state summaries as a JSON array with one object per summary,
 * and reads such an array back into a new list in the same order. The root comes from
 * createSerializationRoot when writing and from parseSerializationRoot when reading, and
 * getKnownTypes names the one class handled.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandStateSummary;
import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandStateSummaryListMessage;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * [{"id":"<uuid>","state":"RUNNING","stateVersion":1}, ..]; every key is required.
 */
class TypeSerializerAgentCommandStateSummaryListMessage extends TypeSerializerCommon<JSONArray> {
    private static final String ID = "id";
    private static final String STATE = "state";
    private static final String STATE_VERSION = "stateVersion";

    @Override
    public List<Class<?>> getKnownTypes() {
        return Collections.<Class<?>>singletonList(AgentCommandStateSummaryListMessage.class);
    }

    @Override
    public JSONArray createSerializationRoot() {
        return new JSONArray();
    }

    @Override
    public JSONArray parseSerializationRoot(String json) throws JSONException {
        return new JSONArray(json);
    }

    @Override
    public JSONArray serialize(Object object, Object root, SerializationContext context) throws JSONException {
        JSONArray a = (JSONArray) root;
        // Each summary needs a non-null id and state, since toString and name() are called on
        // them; the state goes out as its enum constant name so that valueOf can read it back.
        for (AgentCommandStateSummary s : (AgentCommandStateSummaryListMessage) object) {
            JSONObject o = new JSONObject();
            o.put(ID, s.getId().toString());
            o.put(STATE, s.getState().name());
            o.put(STATE_VERSION, s.getStateVersion());
            a.put(o);
        }
        return a;
    }

    @Override
    public AgentCommandStateSummaryListMessage deserialize(Class<?> type, Object root, SerializationContext context)
            throws JSONException {
        JSONArray a = (JSONArray) root;
        AgentCommandStateSummaryListMessage list = new AgentCommandStateSummaryListMessage();
        for (int i = 0; i < a.length(); i++) {
            // getJSONObject throws JSONException when an element is not an object, which fails the
            // whole list.
            JSONObject o = a.getJSONObject(i);
            AgentCommandStateSummary s = new AgentCommandStateSummary();
            // A malformed UUID or an unknown state name throws IllegalArgumentException from
            // UUID.fromString or CommandState.valueOf, not a JSONException, so callers catching
            // only the declared exceptions will not see it.
            s.setId(UUID.fromString(getString(o, ID)));
            s.setState(CommandState.valueOf(getString(o, STATE)));
            s.setStateVersion(getInt(o, STATE_VERSION));
            list.add(s);
        }
        return list;
    }
}
