/*
 * Wraps a single JavaHomeInfoList for sending as an agent message. The field starts null and is
 * changed only through its setter.
 */
package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

/**
 * Agent reports the Java homes it manages.
 */
public class JavaHomeListMessage extends AgentMessage {
    private JavaHomeInfoList javaHomeInfoList;

    public JavaHomeInfoList getJavaHomeInfoList() {
        return javaHomeInfoList;
    }

    public void setJavaHomeInfoList(JavaHomeInfoList javaHomeInfoList) {
        this.javaHomeInfoList = javaHomeInfoList;
    }
}
