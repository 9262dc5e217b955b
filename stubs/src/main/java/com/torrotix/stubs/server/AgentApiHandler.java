// Stand-in for the server (part of StubServer): the agent HTTP API of proto.http.ApiPath.
package com.torrotix.stubs.server;

import com.torrotix.air.devilfish.agentcomm.EndpointId;
import com.torrotix.air.devilfish.agentcomm.proto.MessageDeserializationException;
import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.air.devilfish.agentcomm.proto.http.AbstractApiPathHandler;
import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandMessage;
import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandStateSummary;
import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandStateSummaryListMessage;
import com.torrotix.air.devilfish.agentcomm.proto.http.ApiPathHelper;
import com.torrotix.air.devilfish.agentcomm.proto.http.ErrorMessage;
import com.torrotix.air.devilfish.agentcomm.proto.http.SetAgentCommTestResultMessage;
import com.torrotix.air.devilfish.agentcomm.proto.http.SetAgentPropertiesMessage;
import com.torrotix.air.devilfish.agentcomm.proto.http.SetCommandLogStreamingModeMessage;
import com.torrotix.air.devilfish.agentcomm.proto.http.SetCommandOutcomeConflictMessage;
import com.torrotix.air.devilfish.agentcomm.proto.http.SetCommandOutcomeMessage;
import com.torrotix.air.devilfish.agentcomm.proto.http.SetCommandStateConflictMessage;
import com.torrotix.air.devilfish.agentcomm.proto.http.SetCommandStateMessage;
import com.torrotix.air.devilfish.agentcomm.proto.http.SetRelayCommTestResultMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.VerifyServerConfigMessage;

import io.netty.buffer.ByteBufUtil;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

/**
 * Answers the agent API paths (commands, command state, outcome, log streaming mode and logs, agent
 * properties, connection test results, agent and relay logs, proof of connection) from the
 * StubStore, through the project's ApiPathHelper and message serializers.
 */
public class AgentApiHandler implements StubHttpHandler {
    private final StubStore store;
    private final ProtocolSerializer serializer = new ProtocolSerializer();

    public AgentApiHandler(StubStore store) {
        this.store = store;
    }

    @Override
    public FullHttpResponse handle(ChannelHandlerContext ctx, FullHttpRequest request) throws Exception {
        QueryStringDecoder uri = new QueryStringDecoder(request.uri());
        ApiPathHelper path = new ApiPathHelper(request.method(), uri.path());
        Call call = new Call(path, request, uri);
        try {
            return path.handle(call) ? call.response : null;
        }
        catch (MessageDeserializationException e) {
            return call.error(HttpResponseStatus.BAD_REQUEST, "unreadable body: " + e.getMessage());
        }
    }

    /** One API call. */
    private class Call extends AbstractApiPathHandler {
        private final ApiPathHelper path;
        private final FullHttpRequest request;
        private final QueryStringDecoder uri;
        private FullHttpResponse response;

        Call(ApiPathHelper path, FullHttpRequest request, QueryStringDecoder uri) {
            this.path = path;
            this.request = request;
            this.uri = uri;
        }

        private EndpointId caller() {
            return path.getUrlIdentity();
        }

        private <T> T body(Class<T> type) throws MessageDeserializationException {
            return serializer.deserialize(type, request.content().toString(StandardCharsets.UTF_8));
        }

        private String param(String name) {
            List<String> values = uri.parameters().get(name);
            return values == null ? null : values.get(0);
        }

        private void accepted(String key, Object body, String text) {
            store.post(key, body, text);
            response = StubServer.response(HttpResponseStatus.NO_CONTENT, null, null);
        }

        private void json(HttpResponseStatus status, Object message) {
            response = StubServer.response(status, "application/json", serializer.serialize(message));
        }

        FullHttpResponse error(HttpResponseStatus status, String text) {
            ErrorMessage msg = new ErrorMessage();
            msg.setErrorId(UUID.randomUUID().toString());
            msg.setMessage(text);
            msg.setRequestId(request.headers().get("X-UCD-Request-ID"));
            msg.setRequestAttempt(request.headers().getInt("X-UCD-Request-Attempt", 0));
            json(status, msg);
            return response;
        }

        private AgentCommandMessage command(UUID commandId) {
            AgentCommandMessage cmd = store.commands.get(commandId);
            if (cmd == null) {
                error(HttpResponseStatus.NOT_FOUND, "no such command: " + commandId);
            }
            return cmd;
        }

        @Override
        public void onGetCommands() {
            AgentCommandStateSummaryListMessage list = new AgentCommandStateSummaryListMessage();
            for (AgentCommandMessage cmd : store.commands.values()) {
                if (caller().equals(cmd.getAgentId())) {
                    synchronized (cmd) {
                        AgentCommandStateSummary s = new AgentCommandStateSummary();
                        s.setId(cmd.getId());
                        s.setState(cmd.getState());
                        s.setStateVersion(cmd.getStateVersion());
                        list.add(s);
                    }
                }
            }
            json(HttpResponseStatus.OK, list);
        }

        @Override
        public void onSetAgentProperties() throws Exception {
            SetAgentPropertiesMessage msg = body(SetAgentPropertiesMessage.class);
            accepted("agent/" + caller() + "/properties", msg, "version=" + msg.getVersion() + " cookie="
                    + msg.getPropertyCookie() + " properties=" + msg.getProperties());
        }

        @Override
        public void onSetCommTestResult() throws Exception {
            SetAgentCommTestResultMessage msg = body(SetAgentCommTestResultMessage.class);
            accepted("agent/" + caller() + "/commtest", msg, "websocket=" + msg.getWebsocketTestResult()
                    + " api=" + msg.getApiTestResult() + " url=" + msg.getApiTestUrl());
        }

        @Override
        public void onSetRelayCommTestResult() throws Exception {
            SetRelayCommTestResultMessage msg = body(SetRelayCommTestResultMessage.class);
            accepted("relay/" + caller() + "/commtest", msg, "websocket=" + msg.getWebsocketTestResult()
                    + " api=" + msg.getApiTestResult() + " relayApi=" + msg.getRelayApiTestResult());
        }

        @Override
        public void onSetAgentLog() {
            log("agent/" + caller(), -1);
        }

        @Override
        public void onSetRelayLog() {
            log("relay/" + caller(), -1);
        }

        @Override
        public void onSetCommandLog(UUID commandId) {
            if (command(commandId) != null) {
                String offset = param("offset");
                log("command/" + commandId, offset == null ? -1 : Long.parseLong(offset));
            }
        }

        private void log(String owner, long offset) {
            store.writeLog(owner + "/" + param("name"), offset, ByteBufUtil.getBytes(request.content()));
            response = StubServer.response(HttpResponseStatus.NO_CONTENT, null, null);
        }

        @Override
        public void onGetCommand(UUID commandId) {
            AgentCommandMessage cmd = command(commandId);
            if (cmd != null) {
                synchronized (cmd) {
                    json(HttpResponseStatus.OK, cmd);
                }
            }
        }

        /** Moves the command on when it is in the state (and version) the agent expects. */
        @Override
        public void onSetCommandState(UUID commandId) throws Exception {
            SetCommandStateMessage msg = body(SetCommandStateMessage.class);
            AgentCommandMessage cmd = command(commandId);
            if (cmd == null) {
                return;
            }
            synchronized (cmd) {
                if (cmd.getState() != msg.getExpectState() || cmd.getStateVersion() != msg.getExpectStateVersion()) {
                    SetCommandStateConflictMessage c = new SetCommandStateConflictMessage();
                    c.setActualState(cmd.getState());
                    c.setActualStateVersion(cmd.getStateVersion());
                    json(HttpResponseStatus.CONFLICT, c);
                    return;
                }
                cmd.setState(msg.getUpdateState());
                cmd.setStateVersion(cmd.getStateVersion() + 1);
                accepted("command/" + commandId + "/state", msg, cmd.getState() + " v" + cmd.getStateVersion());
            }
        }

        @Override
        public void onSetCommandOutcome(UUID commandId) throws Exception {
            SetCommandOutcomeMessage msg = body(SetCommandOutcomeMessage.class);
            AgentCommandMessage cmd = command(commandId);
            if (cmd == null) {
                return;
            }
            synchronized (cmd) {
                if (cmd.getState() != msg.getExpectedState() || cmd.getStateVersion() != msg.getExpectedStateVersion()) {
                    SetCommandOutcomeConflictMessage c = new SetCommandOutcomeConflictMessage();
                    c.setActualState(cmd.getState());
                    c.setActualStateVersion(cmd.getStateVersion());
                    json(HttpResponseStatus.CONFLICT, c);
                    return;
                }
                cmd.setOutcome(msg.getOutcome());
                cmd.setOutputProps(msg.getOutputProperties());
                accepted("command/" + commandId + "/outcome", msg, msg.getOutcome() + " output="
                        + msg.getOutputProperties() + " secure=" + msg.getSecureOutputProperties());
            }
        }

        @Override
        public void onSetLogStreamingMode(UUID commandId) throws Exception {
            SetCommandLogStreamingModeMessage msg = body(SetCommandLogStreamingModeMessage.class);
            AgentCommandMessage cmd = command(commandId);
            if (cmd != null) {
                synchronized (cmd) {
                    cmd.setLogStreamingMode(msg.isLogStreamingMode());
                }
                accepted("command/" + commandId + "/log-streaming-mode", msg, String.valueOf(msg.isLogStreamingMode()));
            }
        }

        @Override
        public void onGetValidServer() {
            VerifyServerConfigMessage msg = new VerifyServerConfigMessage();
            msg.setVerificationId(VerifyServerConfigMessage.VERIFICATION_ID);
            json(HttpResponseStatus.OK, msg);
        }

        @Override
        public void onUnimplementedApi() {
            error(HttpResponseStatus.NOT_FOUND, "not implemented");
        }
    }
}
