/*
 * Tests that ProtocolSerializer writes and reads the JSON of agent, relay and HTTP messages.
 * roundTrip serializes a message, reads it back as the given type, often the base AgentMessage or
 * RelayMessage so the concrete class must come from the JSON type field, and checks that the class
 * and the rewritten text are unchanged. The first test covers every message kind, both with all
 * fields set and with no fields set. The second shows that unknown types are kept as placeholder
 * messages, while malformed frames, ids of the wrong kind and wrongly typed values are refused.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.air.devilfish.agentcomm.AgentFeatures;
import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.RelayFeatures;
import com.torrotix.air.devilfish.agentcomm.RelayId;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.devilfish.agentcomm.proto.http.*;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.*;
import com.torrotix.air.devilfish.agentcomm.proto.ws.r2s.*;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ProtocolSerializerTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own serializer and command
     * id.
     */
    private final ProtocolSerializer ser = new ProtocolSerializer();
    private final UUID cmdId = UUID.randomUUID();

    /** Writes msg, reads it back as type and checks the class and that it writes the same text. */
    private <T> T roundTrip(Object msg, Class<T> type) throws Exception {
        String json = ser.serialize(msg);
        T back = ser.deserialize(type, json);
        // Comparing classes catches a message read back as a different subtype; the JSON becomes
        // the failure message.
        assertSame(msg.getClass(), back.getClass(), json);
        // Comparing text instead of objects catches any field lost on reading, and it works even
        // for classes that don't override equals.
        assertEquals(json, ser.serialize(back));
        return back;
    }

    @Test
    void everyMessageOfAgentsAndRelaysReadsBackAsWritten() throws Exception {
        AgentJavaInfo java = new AgentJavaInfo();
        java.setHome("/opt/java");
        java.setVendor("vendor");
        java.setVersion("17");
        JavaHomeInfo home = new JavaHomeInfo();
        home.setName("jdk17");
        home.setHome("/opt/java");
        JavaHomeInfoList homes = new JavaHomeInfoList();
        homes.setDirectory("/opt/javas");
        homes.setMembers(List.of(home));
        homes.setActive("jdk17");
        AgentRelayInfo relayInfo = new AgentRelayInfo();
        relayInfo.setRelayId(new RelayId("agentRelay-r1"));

        AgentInitMessage init = new AgentInitMessage();
        init.setId(new AgentId("agent-1"));
        init.setName("a1");
        init.setVersion("7.0");
        init.setPropertyCookie("c");
        init.setInvocationId(UUID.randomUUID());
        init.setInvocationTime(1234567890123L);
        init.setHardwareFingerprint("fp");
        init.setIp("127.0.0.1");
        init.setPort(40000);
        init.setHostName("h");
        init.setHardwareAddress("00:11");
        init.setAgentHome("/agent");
        init.setWorkDir("/agent/work");
        init.setPid(42);
        // Mixes a known feature with one the serializer does not know; the read-back check shows
        // the unknown name is kept separately and written out again.
        init.setFeatures(new AgentFeatures(AgentFeatures.COMM_2017, "future-thing"));
        init.setOs("LINUX");
        init.setCpu("X86_64");
        init.setActiveJavaInfo(java);
        init.setRelayInfo(relayInfo);
        init.setJavaHomeInfoList(homes);
        init.setJavaHomeInfoListLimit(16);
        init.setMessageId("m1");
        // Read as the base type; the cast works only if the serializer picked AgentInitMessage
        // from the type in the JSON.
        AgentInitMessage initBack = (AgentInitMessage) roundTrip(init, AgentMessage.class);
        assertEquals(new AgentId("agent-1"), initBack.getId());
        assertEquals(Set.of("future-thing"), initBack.getFeatures().getUnknownFeatures());
        assertEquals("jdk17", initBack.getJavaHomeInfoList().getMembers().get(0).getName());

        AgentServerInitMessage serverInit = new AgentServerInitMessage();
        serverInit.setId(new ServerId("server-1"));
        serverInit.setConfigTestVerifyId("v1");
        AgentConnectionTestMessage test = new AgentConnectionTestMessage();
        test.setTestFileDownloadUrl("https://s/f");
        test.setServerTestStart(5L);
        AgentLicenseUpdateMessage license = new AgentLicenseUpdateMessage();
        license.setSwidTagName("tag");
        license.setSwidTagText("<swid/>");
        AgentUpgradeMessage upgrade = new AgentUpgradeMessage();
        upgrade.setUpgradeJarUrl("https://s/u.jar");
        upgrade.setCompactMigrationRequested(true);
        CommandLogStreamingModeMessage streaming = new CommandLogStreamingModeMessage();
        streaming.setCommandId(cmdId);
        streaming.setLogStreamingMode(true);
        CommandStateChangeMessage change = new CommandStateChangeMessage();
        change.setCommandId(cmdId);
        change.setOldState(CommandState.NEW);
        change.setNewState(CommandState.RUNNING);
        change.setNewStateVersion(1);
        JavaHomeConfigMessage config = new JavaHomeConfigMessage();
        config.setActiveJavaInfo(java);
        JavaHomeListMessage list = new JavaHomeListMessage();
        list.setJavaHomeInfoList(homes);
        PropertyCookieMismatchMessage cookie = new PropertyCookieMismatchMessage();
        cookie.setPropertyCookie("c2");
        UpdateWebConfigurationMessage web = new UpdateWebConfigurationMessage();
        web.setServerUri("wss://s2:7919");
        web.setVerifyId("v");
        web.setThreshold(2);
        // The last four are sent with no fields set, which shows that empty messages round trip
        // too.
        for (AgentMessage m : List.of(serverInit, test, license, upgrade, streaming, change, config, list, cookie, web,
                new AgentLogUploadRequestMessage(), new AgentRestartMessage(), new AgentShutdownMessage(),
                new RevertWebConfigurationMessage())) {
            roundTrip(m, AgentMessage.class);
        }
        // The same bodiless messages again, this time with a message id, which must survive the
        // round trip.
        for (AgentMessage m : List.of(new AgentRestartMessage(), new AgentShutdownMessage(),
                new RevertWebConfigurationMessage())) {
            m.setMessageId("m2");
            assertEquals("m2", roundTrip(m, AgentMessage.class).getMessageId());
        }

        RelayInitMessage relayInit = new RelayInitMessage();
        relayInit.setId(new RelayId("agentRelay-r1"));
        relayInit.setName("r1");
        relayInit.setVersion("7.0");
        relayInit.setInvocationId(UUID.randomUUID());
        relayInit.setIp("127.0.0.1");
        relayInit.setHardwareFingerprint("fp");
        relayInit.setHardwareAddress("00:11");
        relayInit.setRelayHome("/relay");
        relayInit.setFeatures(new RelayFeatures(RelayFeatures.COMM_2017));
        RelayServerInitMessage relayServerInit = new RelayServerInitMessage();
        relayServerInit.setId(new ServerId("server-1"));
        RelayConnectionTestMessage relayTest = new RelayConnectionTestMessage();
        relayTest.setTestFileDownloadUrl("https://s/f");
        RelayUpgradeMessage relayUpgrade = new RelayUpgradeMessage();
        relayUpgrade.setUpgradeJarUrl("https://s/r.jar");
        RelayRestartMessage relayRestart = new RelayRestartMessage();
        relayRestart.setMessageId("m2");
        // Relay messages are read back through the RelayMessage base type.
        for (RelayMessage m : List.of(relayInit, relayServerInit, relayTest, relayUpgrade,
                new RelayLogUploadRequestMessage(), relayRestart, new RelayShutdownMessage())) {
            roundTrip(m, RelayMessage.class);
        }

        AgentCommandMessage cmd = new AgentCommandMessage();
        cmd.setId(cmdId);
        cmd.setAgentId(new AgentId("agent-1"));
        cmd.setState(CommandState.RUNNING);
        cmd.setStateVersion(1);
        cmd.setOutcome(CommandOutcome.INCOMPLETE);
        cmd.setPluginId("p");
        cmd.setPluginVer("1");
        cmd.setStepName("s");
        cmd.setWorkDirName("w");
        cmd.setProps(Map.of("k", "v"));
        cmd.setSecureValues(Set.of("secret"));
        // HTTP bodies are read back as their own class, since they carry no base type to dispatch
        // on.
        assertEquals(Map.of("k", "v"), roundTrip(cmd, AgentCommandMessage.class).getProps());
        AgentCommandStateSummary summary = new AgentCommandStateSummary();
        summary.setId(cmdId);
        summary.setState(CommandState.DONE);
        AgentCommandStateSummaryListMessage summaries = new AgentCommandStateSummaryListMessage();
        summaries.add(summary);
        // The summary list is written and read as a whole, and its first entry keeps the command
        // id.
        assertEquals(cmdId, roundTrip(summaries, AgentCommandStateSummaryListMessage.class).get(0).getId());
        SetCommandStateMessage state = new SetCommandStateMessage();
        state.setExpectState(CommandState.NEW);
        state.setUpdateState(CommandState.RUNNING);
        SetCommandOutcomeMessage outcome = new SetCommandOutcomeMessage();
        outcome.setExpectedState(CommandState.RUNNING);
        outcome.setOutcome(CommandOutcome.SUCCESS);
        outcome.setOutputProperties(Map.of("out", "1"));
        outcome.setSecureOutputProperties(Set.of("out"));
        SetCommandStateConflictMessage stateConflict = new SetCommandStateConflictMessage();
        stateConflict.setActualState(CommandState.CANCELED);
        SetCommandOutcomeConflictMessage outcomeConflict = new SetCommandOutcomeConflictMessage();
        outcomeConflict.setActualState(CommandState.DONE);
        SetAgentPropertiesMessage props = new SetAgentPropertiesMessage();
        props.setPropertyCookie("c");
        props.setProperties(Map.of("a", "b"));
        SetAgentCommTestResultMessage agentResult = new SetAgentCommTestResultMessage();
        agentResult.setApiTestResult("OK");
        SetRelayCommTestResultMessage relayResult = new SetRelayCommTestResultMessage();
        relayResult.setRelayApiTestResult("OK");
        ErrorMessage error = new ErrorMessage();
        error.setMessage("no");
        error.setRequestAttempt(2);
        VerifyServerConfigMessage verify = new VerifyServerConfigMessage();
        verify.setVerificationId(VerifyServerConfigMessage.VERIFICATION_ID);
        for (Object m : List.of(state, outcome, stateConflict, outcomeConflict, new SetCommandLogStreamingModeMessage(),
                props, agentResult, relayResult, error, verify)) {
            // Each body is read back as its own runtime class.
            roundTrip(m, m.getClass());
        }
    }

    @Test
    void unknownMessagesPassAndInvalidFramesAreRefused() throws Exception {
        // An unknown type becomes UnknownAgentMessage, which keeps the type name and any extra
        // fields, so writing it again still includes "x":1.
        UnknownAgentMessage unknown = (UnknownAgentMessage) ser.deserialize(AgentMessage.class,
                "{\"type\":\"NewKind\",\"x\":1}");
        assertEquals("NewKind", unknown.getType());
        assertTrue(ser.serialize(unknown).contains("\"x\":1"));
        assertTrue(ser.deserialize(RelayMessage.class, "{\"type\":\"NewKind\"}") instanceof UnknownRelayMessage);

        // In order: text that isn't JSON, an object with no type, an agent id where a server id
        // belongs, a relay id in AgentInit, and a verify id with a leading space.
        for (String frame : List.of("not json", "{\"id\":\"a\"}", "{\"type\":\"AgentServerInit\",\"id\":\"agent-1\"}",
                "{\"type\":\"AgentInit\",\"id\":\"agentRelay-1\"}", "{\"type\":\"AgentServerInit\",\"id\":\"server-1\","
                        + "\"configTestVerifyId\":\" v\"}")) {
            assertThrows(MessageDeserializationException.class, () -> ser.deserialize(AgentMessage.class, frame), frame);
        }
        // A relay init that carries an agent id is refused as well.
        assertThrows(MessageDeserializationException.class,
                () -> ser.deserialize(RelayMessage.class, "{\"type\":\"RelayInit\",\"id\":\"agent-1\"}"));
        // stateVersion given as the string "1" is refused, which shows the numeric field is read
        // strictly.
        assertThrows(MessageDeserializationException.class, () -> ser.deserialize(AgentCommandStateSummaryListMessage.class,
                "[{\"id\":\"" + cmdId + "\",\"state\":\"DONE\",\"stateVersion\":\"1\"}]"));
        // When a concrete class is requested, the type in the JSON must match it; only a
        // RuntimeException is required here.
        assertThrows(RuntimeException.class, () -> ser.deserialize(AgentRestartMessage.class, "{\"type\":\"AgentShutdown\"}"));
        // An object that is not a protocol message cannot be serialized.
        assertThrows(RuntimeException.class, () -> ser.serialize(new Object()));
    }
}
