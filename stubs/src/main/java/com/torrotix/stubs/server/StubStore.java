// Stand-in for the server (part of StubServer): what the stand-in received, kept in memory.
package com.torrotix.stubs.server;

import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandMessage;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandOutcome;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Everything agents and relays sent to the stand-in server, and the commands it holds for agents.
 * Each record is also printed, so a run shows it.
 */
public class StubStore {
    /** Init messages of the agents and relays, by their id. */
    public final Map<String, Object> endpoints = new ConcurrentHashMap<String, Object>();
    /** Commands by id. A command's state changes under its own lock. */
    public final Map<UUID, AgentCommandMessage> commands = new ConcurrentHashMap<UUID, AgentCommandMessage>();
    /** Bodies of the POST calls of the agent API (properties, test results, outcomes...), by "path". */
    public final Map<String, Object> posted = new ConcurrentHashMap<String, Object>();
    /** Log files by "agent|relay|command/<id>/<name>". */
    public final Map<String, ByteArrayOutputStream> logs = new ConcurrentHashMap<String, ByteArrayOutputStream>();
    /** Client certificate subjects of the TLS connections, in order. */
    public final List<String> clients = Collections.synchronizedList(new ArrayList<String>());
    /** Other WebSocket messages received. */
    public final List<Object> messages = Collections.synchronizedList(new ArrayList<Object>());

    /** Adds a command in state NEW, version 0 (outcome INCOMPLETE until the agent sets it). */
    public AgentCommandMessage addCommand(AgentCommandMessage cmd) {
        cmd.setState(CommandState.NEW);
        cmd.setStateVersion(0);
        if (cmd.getOutcome() == null) {
            cmd.setOutcome(CommandOutcome.INCOMPLETE);
        }
        commands.put(cmd.getId(), cmd);
        print("command added: " + cmd.getId() + " agent=" + cmd.getAgentId() + " step=" + cmd.getPluginId()
                + "/" + cmd.getPluginVer() + "/" + cmd.getStepName());
        return cmd;
    }

    /** Writes data into the log at offset (-1: replaces the log). */
    public synchronized void writeLog(String key, long offset, byte[] data) {
        ByteArrayOutputStream log = logs.get(key);
        if (log == null || offset < 0) {
            log = new ByteArrayOutputStream();
            logs.put(key, log);
        }
        byte[] old = log.toByteArray();
        int at = offset < 0 ? 0 : (int) Math.min(offset, old.length);
        log.reset();
        log.write(old, 0, at);
        log.write(data, 0, data.length);
        print("log " + key + ": " + data.length + " bytes at " + at);
    }

    public String getLog(String key) {
        ByteArrayOutputStream log = logs.get(key);
        return log == null ? null : new String(log.toByteArray(), StandardCharsets.UTF_8);
    }

    void post(String key, Object body, String text) {
        posted.put(key, body);
        print(key + ": " + text);
    }

    static void print(String text) {
        System.out.println("[stub-server] " + text);
    }
}
