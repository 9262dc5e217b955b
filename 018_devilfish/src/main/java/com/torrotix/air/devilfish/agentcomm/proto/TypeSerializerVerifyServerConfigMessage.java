/*
 * Converts a VerifyServerConfigMessage to and from a JSON object whose only key is verificationId,
 * which is turned back into a UUID on read.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.VerifyServerConfigMessage;

import java.util.UUID;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class TypeSerializerVerifyServerConfigMessage extends
        TypeSerializerBaseJSONObjectSingleType {
    
    static final String VERIFICATION_ID_KEY = "verificationId";

    /**
     * Package-private, so only code in this package can create this serializer.
     */
    TypeSerializerVerifyServerConfigMessage() {
        super(VerifyServerConfigMessage.class);
    }

    @Override
    public JSONObject serialize(Object object, Object root,
            SerializationContext context) throws JSONException {
        // The cast throws ClassCastException if any other class is passed in.
        VerifyServerConfigMessage msg = (VerifyServerConfigMessage) object;
        JSONObject o = (JSONObject) root;
        o.put(VERIFICATION_ID_KEY, msg.getVerificationId());
        return o;
    }

    @Override
    public Object deserialize(Class<?> type, Object root,
            SerializationContext context) throws JSONException,
            MessageDeserializationException {
        JSONObject o = (JSONObject) root;
        String verificationIdString = getString(o, VERIFICATION_ID_KEY);
        VerifyServerConfigMessage msg = new VerifyServerConfigMessage();
        // UUID.fromString throws IllegalArgumentException when the stored text is not a UUID in
        // standard form, so a malformed id fails the read rather than yielding a message.
        msg.setVerificationId(UUID.fromString(verificationIdString));
        return msg;
    }

}
