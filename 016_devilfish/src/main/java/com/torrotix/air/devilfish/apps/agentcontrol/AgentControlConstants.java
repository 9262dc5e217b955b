/*
 * Message types and property keys shared by the client, the server and the reply listeners. The
 * client sends the request types, and the server answers with control_response messages that carry
 * the PROP_ keys.
 */
package com.torrotix.air.devilfish.apps.agentcontrol;

import com.torrotix.air.devilfish.common.SaContainerConstants;

public interface AgentControlConstants extends SaContainerConstants {
    /**
     * Both AgentControlClient and AgentControlServer return this from getAppName, so both ends
     * report the same application name.
     */
    public static final String APP_NAME = "com.torrotix.air.devilfish.apps.agentcontrol.AgentControl";
    public static final String MSG_TYPE_REBOOT = "control_reboot";
    public static final String MSG_TYPE_SHUTDOWN = "control_shutdown";
    public static final String MSG_TYPE_UPGRADE = "control_upgrade";

    /**
     * The client ignores acks. The server answers both ack and response types with
     * UNSUPPORTED_MESSAGE_TYPE.
     */
    public static final String MSG_TYPE_ACK = "control_ack";
    public static final String MSG_TYPE_RESPONSE = "control_response";

    public static final String MSG_TYPE_GET_VERSION = "control_get_version";
    public static final String MSG_TYPE_GET_PROPS = "control_get_props";
    public static final String MSG_TYPE_CONNECTIVITY_TEST = "control_conn_test";

    /**
     * The client sends the jar URL under both URL keys. The server reads only PROP_TEST_URL, for
     * both upgrade and connectivity test.
     */
    public static final String PROP_TEST_URL = "prop_test_url";
    public static final String PROP_JARURL = "prop_jarurl";
    public static final String PROP_VERSION = "prop_version";
    public static final String PROP_WORKDIR = "prop_workdir";
    public static final String PROP_NAME = "prop_name";
    public static final String PROP_LOG = "prop_log";
    public static final String PROP_PROPERTIES = "prop_properties";
    public static final String PROP_SYSTEM = "prop_system";
    public static final String PROP_ENVIRONMENT = "prop_environment";
}
