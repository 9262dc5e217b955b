/*
 * Shared names for the plugin runtime protocol: message types, message property keys, dialogue
 * attribute keys and status strings used by the client and server sides.
 */
package com.torrotix.air.devilfish.apps.plugin;

import com.torrotix.air.devilfish.common.SaContainerConstants;

public interface PluginRuntimeConstants extends SaContainerConstants {
    public static final String APP_NAME = "com.torrotix.air.devilfish.apps.plugin.PluginRuntime";

    public static final String PROP_PLUGIN_ID        = "plugin_id";
    public static final String PROP_PLUGIN_VER       = "plugin_ver";
    
    public static final String PROP_COMMAND_NAME        = "step_name";
    public static final String PROP_WORK_DIR_NAME        = "work_dir_name";
    
    /**
     * Maps carrying the step's input properties and environment properties, and a set of secure
     * values; the server also uses the props key for the output properties it returns in
     * exec_response.
     */
    public static final String PROP_PROPS            = "props";
    public static final String PROP_ENV_PROPS        = "env_props";
    public static final String PROP_SECURE_VALUES    = "secure_values";
    
    public static final String PROP_IMPERSONATION_TOKEN = "imp_token";
    
    public static final String PROP_LOG_DIALOGUE_ID  = "log_dialogue_id";
    public static final String PROP_LOGS_URL         = "logs_url";

    public static final String PROP_AUTH_HEADER      = "auth_header";
    public static final String PROP_AUTH_TOKEN       = "auth_token";
    public static final String PROP_BASIC_USER       = "basic_user";
    public static final String PROP_BASIC_PWD        = "basic_pwd";
    public static final String PROP_LOG_LOCK         = "log_lock";
    public static final String POST_PROCESS_BODY     = "post_process_body";
    
    /**
     * An exec_ack must carry this property with the string value true for the server to end the
     * dialogue.
     */
    public static final String PROP_FIN              = "FIN";
    /**
     * Dialogue attribute keys for the step's stdout and log files, read back when logs are
     * uploaded.
     */
    public static final String OUT_FILE_PROP         = "out_file";
    public static final String ERR_FILE_PROP         = "err_file";
    
    public static final String MSG_TYPE_EXEC_STEP     = "exec_step";
    
    public static final String MSG_TYPE_CANCEL        = "cancel";
    
    public static final String MSG_TYPE_EXEC_ACK      = "exec_ack";
    public static final String MSG_TYPE_EXEC_RESPONSE = "exec_response";
    
    public static final String MSG_TYPE_LOG_REQUEST   = "log_request";
    /**
     * Sent once per log_request, with SUCCESS or INTERNAL_SERVER_ERROR.
     */
    public static final String MSG_TYPE_LOG_RESPONSE  = "log_response";
    
    public static final String PROP_STATUS            = "Status";
    
    public static final String STATUS_CANCELLED_VALUE = "PLUGIN_TASK_CANCELLED";
    public static final String STATUS_SUCCESS_VALUE   = "Success";
    public static final String STATUS_FAILURE_VALUE   = "Failure";

    
    /**
     * Dialogue attribute holding a Semaphore with MAX_LOG_PERMITS permits; each log upload takes
     * one and the FIN ack takes all ten.
     */
    public static final String LOG_SEMAPHORE_PROP = "log_semaphore_prop";
    public static final Integer MAX_LOG_PERMITS = 10;

}
