package com.torrotix.air.agent;

import com.torrotix.shell.Os;

/** 
* Interface containing agent environment constants
*/
interface AgentConstants {
    /**
     * The constants are implicitly public, static and final, and the interface itself is
     * package-private, so only this package can use them.
     */
    String AGENT_CONFIG_FILE = "installed.properties"; // name of the file that holds properties used by the agent
    
    /**
     * Keys with the "locked/" prefix are entries in the agent config file named above; this
     * interface holds only their names, never their values.
     */
    String AGENT_HOME_PROPERTY = "locked/agent.home"; // name of the agent home property
    String AGENT_ID_PROPERTY = "locked/agent.id"; // name of the agent id property
    String AGENT_NAME_PROPERTY = "locked/agent.name"; // name of the agent name property
    String AGENT_NAME_SCHEME_PROPERTY = "locked/agent.name.scheme"; // name of the agent name scheme property
    
    String BROKER_URL_PROPERTY = "locked/agent.brokerUrl"; // name of the broker url property
    String BROKER_HOST_PROPERTY = "locked/agent.jms.remote.host"; // name of the broker host property
    String BROKER_PORT_PROPERTY = "locked/agent.jms.remote.port"; // name of the broker port property
    
    String AGENT_DEST_PROPERTY = "locked/agent.jms.agent.destination"; // name of the agent destination property
    String SERVER_DEST_PROPERTY = "locked/agent.jms.server.destination"; // name of the server destination property
    
    String PROXY_HOST_PROPERTY = "locked/agent.http.proxy.host"; // name of the http proxy host property
    String PROXY_PORT_PROPERTY = "locked/agent.http.proxy.port"; // name of the http proxy port property

    String KEYSTORE_PROPERTY = "locked/agent.keystore"; // name of the keystore location property 
    String KEYSTORE_PASSWORD_PROPERTY = "locked/agent.keystore.pwd"; // name of the keystore password property 
    String MUTUAL_AUTH_PROPERTY = "locked/agent.mutual_auth"; // name of the mutual auth (two-way ssl) property  
    
    /**
     * Fixed once when the interface is initialised: "setenv.bat" on Windows, "setenv.sh"
     * everywhere else.
     */
    String AGENT_ENVIRONMENT_SCRIPT = "setenv." + (Os.isFamily("windows") ? "bat" : "sh"); // the filename of the agent environment script
    String AGENT_ENVIRONMENT_FILE = "env.properties"; // the filename of the agent environment properties file

    String AGENT_LOCK_FILE_PROPERTY = "agent.sa.lockFile"; // name of the property that stores sa lock filename
    String AGENT_LOCK_FILE_DEFAULT = "agent.lck"; // default value for lock filename
    
    String AGENT_LOG_TO_CONSOLE_PROPERTY = "agent.log.to.console";
    
    String AGENT_SA_DIALOGUE_DIR_PROPERTY = "agent.sa.dialogue.dir"; // name of the property that stores SA dialogue directory
    /**
     * The SA directory defaults are relative paths, not absolute ones.
     */
    String AGENT_SA_DIALOGUE_DIR_DEFAULT = "var/sa/dialogue"; // default value for the sa dialogue directory
    
    String AGENT_SA_INBOUND_DIR_PROPERTY = "agent.sa.inbound.dir"; // name of the property that stores SA inbound directory
    String AGENT_SA_INBOUND_DIR_DEFAULT = "var/sa/inbound"; // default value for the sa inbound directory
    
    String AGENT_SA_OUTBOUND_DIR_PROPERTY = "agent.sa.outbound.dir"; // name of the property that stores SA outbound directory
    String AGENT_SA_OUTBOUND_DIR_DEFAULT = "var/sa/outbound"; // default value for the sa outbound directory

    // name and default value of the property indicating whether to retry on startup
    String AGENT_SA_RETRY_ON_START_PROPERTY = "agent.sa.retryOnStart"; 
    /**
     * Stored as the string "true" so that it can serve directly as a property default.
     */
    String AGENT_SA_RETRY_ON_START_DEFAULT = Boolean.TRUE.toString();
    
    /**
     * The "ds/" names are property keys. The matching "ds." names below are system property keys
     * for the same directory, and only var, logs and temp have both forms.
     */
    String ROOT_DIR = "ds/root.dir"; // name of the property that stores the root directory
    String VAR_DIR = "ds/var.dir"; // name of the property that stores the var directory
    String VAR_DIR_SYSTEM = "ds.var.dir"; // name of the system property that stores the var directory
    String LOGS_DIR = "ds/logs.dir"; // name of the property that stores the logs directory
    String LOGS_DIR_SYSTEM = "ds.logs.dir"; // name of the system property that stores the logs directory
    String TEMP_DIR = "ds/temp.dir"; // name of the property that stores the temp directory
    String TEMP_DIR_SYSTEM = "ds.temp.dir"; // name of the system property that stores the temp directory    
    String WORK_DIR = "ds/work.dir"; // name of the property that stores the work directory
    String SHELL = "ds/shell"; // name of the property that stores the shell
    String LOCK_FILE = "ds/lock.file"; // name of the property that stores the lock file
    
    /**
     * Naming scheme values, compared as plain strings.
     */
    String SCHEME_HOST = "host";
    String SCHEME_HOST_PATH = "host-path";
    String SCHEME_CANONICAL_HOST = "canonical-host";
    String SCHEME_CANONICAL_HOST_PATH = "canonical-host-path";      
}
