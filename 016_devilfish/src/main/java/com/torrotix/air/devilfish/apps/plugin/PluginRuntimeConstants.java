/*
 * Holds the message type names and property keys that PluginRuntimeClient puts on outgoing
 * messages and compares incoming message types against. Changing a value here changes what the
 * client sends and which incoming types it recognises.
 */
package com.torrotix.air.devilfish.apps.plugin;

import com.torrotix.air.devilfish.common.SaContainerConstants;

public interface PluginRuntimeConstants extends SaContainerConstants {
    /** The name of the plugin runtime app. */
    static public final String APP_NAME = "com.torrotix.air.devilfish.apps.plugin.PluginRuntime";

    static public final String PROP_PLUGIN_ID = "plugin_id";
    static public final String PROP_PLUGIN_VER = "plugin_ver";
    static public final String PROP_COMMAND_NAME = "step_name";
    static public final String PROP_WORK_DIR_NAME = "work_dir_name";
    static public final String PROP_PROPS = "props";
    static public final String PROP_ENV_PROPS = "env_props";
    /**
     * Carries the set of secure entries. When the client masks its trace output, it matches each
     * entry against both keys and values.
     */
    static public final String PROP_SECURE_VALUES = "secure_values";
    /**
     * Null when the step is started through an overload that takes no token.
     */
    static public final String PROP_IMPERSONATION_TOKEN = "imp_token";
    static public final String PROP_LOG_DIALOGUE_ID = "log_dialogue_id";
    static public final String PROP_LOGS_URL = "logs_url";
    static public final String PROP_AUTH_HEADER = "auth_header";
    static public final String PROP_AUTH_TOKEN = "auth_token";
    static public final String PROP_BASIC_USER = "basic_user";
    static public final String PROP_BASIC_PWD = "basic_pwd";
    static public final String PROP_LOG_LOCK = "log_lock";
    static public final String POST_PROCESS_BODY = "post_process_body";
    /**
     * Set to "true" on each exec_ack the client sends after an exec_response or log_response.
     */
    static public final String PROP_FIN = "FIN";

    static public final String OUT_FILE_PROP = "out_file";
    static public final String ERR_FILE_PROP = "err_file";
    
    static public final String MSG_TYPE_EXEC_STEP = "exec_step";
    static public final String MSG_TYPE_CANCEL = "cancel";
    /**
     * The client ignores incoming messages of this type and sends its own with FIN when a response
     * closes the dialogue.
     */
    static public final String MSG_TYPE_EXEC_ACK = "exec_ack";
    static public final String MSG_TYPE_EXEC_RESPONSE = "exec_response";
    static public final String MSG_TYPE_LOG_REQUEST = "log_request";
    static public final String MSG_TYPE_LOG_RESPONSE = "log_response";
}
