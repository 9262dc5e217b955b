/*
 * String names used by the agent-control client. APP_NAME identifies the app; the MSG_TYPE_ values
 * are message types that are set on outgoing messages and compared with equals on incoming ones;
 * the PROP_ and MIGRATE_ values are property keys set on outgoing messages. Changing a value
 * changes exactly what text is sent and matched, even though the Java code still compiles.
 */
package com.torrotix.air.devilfish.apps.agentcontrol;

import com.torrotix.air.devilfish.common.SaContainerConstants;

public interface AgentControlConstants extends
        SaContainerConstants {

    public static final String APP_NAME 
            = "com.torrotix.air.devilfish.apps.agentcontrol.AgentControl";

    public static final String MSG_TYPE_REBOOT = "control_reboot";
    public static final String MSG_TYPE_SHUTDOWN = "control_shutdown";
    public static final String MSG_TYPE_UPGRADE = "control_upgrade";
    public static final String MSG_TYPE_MIGRATE_CONFIG = "control_migrate_config";
    /**
     * handleMessage ignores this type, and every other incoming type goes to the dialogue's
     * listener.
     */
    public static final String MSG_TYPE_ACK = "control_ack";
    /**
     * Only this type and the literal "error" reach the shared metadata listener on the fixed
     * metadata dialogue id.
     */
    public static final String MSG_TYPE_RESPONSE = "control_response";
    public static final String MSG_TYPE_GET_METADATA = "control_get_metadata";
    public static final String MSG_TYPE_UPDATE_LICENSE = "control_update_license";
    public static final String MSG_TYPE_GET_METADATA_AND_UPDATE_LICENSE = "control_get_metadata_update_license";
    public static final String MSG_TYPE_CONNECTIVITY_TEST = "control_conn_test";

    public static final String PROP_TEST_URL = "prop_test_url";
    public static final String PROP_JARURL = "prop_jarurl";
    public static final String PROP_VERSION = "prop_version";
    public static final String PROP_WORKDIR = "prop_workdir";
    public static final String PROP_NAME = "prop_name";
    public static final String PROP_LOG = "prop_log";
    public static final String PROP_PROPERTIES = "prop_properties";
    /**
     * Sent with both metadata requests; it is 0 when the caller has no hash.
     */
    public static final String PROP_PROPERTIES_LAST_HASH = "prop_properties_last_hash";
    public static final String PROP_SYSTEM = "prop_system";
    public static final String PROP_ENVIRONMENT = "prop_environment";
    public static final String PROP_LICENSE_FILENAME = "prop_license_filename";
    public static final String PROP_LICENSE_TEXT = "prop_license_text";
    public static final String PROP_ERRORS = "prop_errors";
    /**
     * sendMigrationSignal uses these six keys. All of their values begin with migrate_config_,
     * including the log keys.
     */
    public static final String MIGRATE_CONFIG_SERVER_URI = "migrate_config_serverUri";
    public static final String MIGRATE_CONFIG_RELAY_URI = "migrate_config_relayUri";
    public static final String MIGRATE_LOG_URL = "migrate_config_log_url";
    public static final String MIGRATE_LOG_UPLOAD_HEADER = "migrate_config_log_header";
    public static final String MIGRATE_LOG_UPLOAD_HEADER_LABEL = "migrate_config_log_header_label";
    public static final String MIGRATE_CONFIG_VERIFY_ID = "migrate_config_verify_id";
    public static final String ERROR_HTTP_CONNECT = "ERROR_HTTP_CONNECT";
}
