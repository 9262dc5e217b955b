/*
 * Shared key names, file names and default values for agent configuration, kept in an interface so
 * that implementing classes such as PropertyConverter can use them without qualification. The keys
 * in the first group carry a "locked/" prefix. Three keys do not: the full-encryption switch, the
 * server URL and the server token. AGENT_ENVIRONMENT_SCRIPT is fixed once, when the interface is
 * initialised, based on the operating-system family.
 */
package com.torrotix.air.agent;

import com.torrotix.shell.Os;

public interface AgentConstants {
    /**
     * This is a bare file name. PropertyConverter does not use this constant; it builds its own
     * relative path, conf/agent/installed.properties, which ends in the same name.
     */
    public static final String AGENT_CONFIG_FILE            = "installed.properties";
    
    public static final String AGENT_HOME_PROPERTY          = "locked/agent.home";
    public static final String AGENT_ID_PROPERTY            = "locked/agent.id";
    public static final String AGENT_NAME_PROPERTY          = "locked/agent.name";
    public static final String AGENT_NAME_SCHEME_PROPERTY   = "locked/agent.name.scheme";
    public static final String BROKER_URL_PROPERTY          = "locked/agent.brokerUrl";
    public static final String BROKER_HOST_PROPERTY         = "locked/agent.jms.remote.host";
    public static final String BROKER_PORT_PROPERTY         = "locked/agent.jms.remote.port";
    public static final String AGENT_DEST_PROPERTY          = "locked/agent.jms.agent.destination";
    public static final String SERVER_DEST_PROPERTY         = "locked/agent.jms.server.destination";
    public static final String PROXY_HOST_PROPERTY          = "locked/agent.http.proxy.host";
    public static final String PROXY_PORT_PROPERTY          = "locked/agent.http.proxy.port";
    public static final String KEYSTORE_PROPERTY            = "locked/agent.keystore";
    public static final String KEYSTORE_PASSWORD_PROPERTY   = "locked/agent.keystore.pwd";
    public static final String MUTUAL_AUTH_PROPERTY         = "locked/agent.mutual_auth";
    public static final String JMS_DISABLE_FULL_ENCRYPTION  = "agent.jms.disable_full_encryption";
    
    public static final String INITIAL_SERVER_URL           = "server.url";
    /**
     * PropertyConverter reads and rewrites this key. It keeps the value encrypted in
     * installed.properties and writes it decrypted into the IBM-1047 copy.
     */
    public static final String ZOS_SERVER_TOKEN             = "server.token";
    
    /**
     * Resolves to setenv.bat when Os.isFamily reports the windows family and to setenv.sh
     * otherwise. The choice is made once, at interface initialisation, so it reflects the machine
     * that loads the class.
     */
    public static final String AGENT_ENVIRONMENT_SCRIPT     = "setenv." + (Os.isFamily("windows") ? "bat" : "sh");
    public static final String AGENT_ENVIRONMENT_FILE       = "env.properties";
    
    public static final String AGENT_LOCK_FILE_PROPERTY     = "agent.sa.lockFile";
    /**
     * Each _DEFAULT constant here and below pairs with the _PROPERTY key of the same stem and
     * holds a relative name or path, for example var/sa/inbound for the inbound directory.
     */
    public static final String AGENT_LOCK_FILE_DEFAULT      = "agent.lck";
    
    public static final String AGENT_LOG_TO_CONSOLE_PROPERTY    = "agent.log.to.console";
    
    public static final String AGENT_SA_DIALOGUE_DIR_PROPERTY   = "agent.sa.dialogue.dir";
    public static final String AGENT_SA_DIALOGUE_DIR_DEFAULT    = "var/sa/dialogue";
    public static final String AGENT_SA_INBOUND_DIR_PROPERTY    = "agent.sa.inbound.dir";
    public static final String AGENT_SA_INBOUND_DIR_DEFAULT     = "var/sa/inbound";
    public static final String AGENT_SA_OUTBOUND_DIR_PROPERTY   = "agent.sa.outbound.dir";
    public static final String AGENT_SA_OUTBOUND_DIR_DEFAULT    = "var/sa/outbound";
    
    public static final String AGENT_SA_RETRY_ON_START_PROPERTY = "agent.sa.retryOnStart";
    /**
     * Evaluates to the string "true" and is kept as a String, like the other defaults, rather than
     * as a boolean.
     */
    public static final String AGENT_SA_RETRY_ON_START_DEFAULT  = Boolean.TRUE.toString();
    public static final String AGENT_SA_DIALOGUE_APIKEY_PROPERTY = "agent.sa.dialogue.apiKey";

    public static final String FAILOVER_HANDLER_DISABLED = "agent.HttpFailoverHandler.disabled";  
    
    public static final String PLUGIN_JAVA_OPTS_FILE_PROP  = "plugin.javaopts.file";
    /**
     * Unlike the other defaults, this value starts with a slash, so it is a path fragment rather
     * than a bare file name.
     */
    public static final String PLUGIN_JAVA_OPTS_FILE       = "/conf/plugin-javaopts.conf";
    
    public static final String ROOT_DIR                     = "ds/root.dir";
    public static final String VAR_DIR                      = "ds/var.dir";
    /**
     * The _SYSTEM variants repeat the ds keys with a dot in place of the slash, so ds/var.dir
     * becomes ds.var.dir. ROOT_DIR, WORK_DIR, SHELL and LOCK_FILE have no such variant.
     */
    public static final String VAR_DIR_SYSTEM               = "ds.var.dir";
    public static final String LOGS_DIR                     = "ds/logs.dir";
    public static final String LOGS_DIR_SYSTEM              = "ds.logs.dir";
    public static final String TEMP_DIR                     = "ds/temp.dir";
    public static final String TEMP_DIR_SYSTEM              = "ds.temp.dir";
    public static final String WORK_DIR                     = "ds/work.dir";
    public static final String SHELL                        = "ds/shell";

    public static final String LOCK_FILE                    = "ds/lock.file";

    /**
     * Four scheme values: host and canonical-host, each also in a -path form.
     */
    public static final String SCHEME_HOST                  = "host";
    public static final String SCHEME_HOST_PATH             = "host-path";
    public static final String SCHEME_CANONICAL_HOST        = "canonical-host";
    public static final String SCHEME_CANONICAL_HOST_PATH   = "canonical-host-path";
}
