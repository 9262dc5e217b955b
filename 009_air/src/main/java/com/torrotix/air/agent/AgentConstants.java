/*
 * Shared string keys, file names, paths and numeric defaults for agent code, collected in one
 * interface. The property keys are plain strings: some carry a "locked/" prefix and others are
 * dotted names. Path values are relative fragments. The ones starting with "/" need a directory
 * prefix. The ones starting with "../" resolve against the process working directory.
 */
package com.torrotix.air.agent;

public interface AgentConstants {
    String AGENT_CONFIG_FILE = "installed.properties";

    String AGENT_HOME_PROPERTY = "locked/agent.home";
    String AGENT_ID_PROPERTY = "locked/agent.id";
    String AGENT_NAME_PROPERTY = "locked/agent.name";
    String AGENT_NAME_SCHEME_PROPERTY = "locked/agent.name.scheme";
    String BROKER_URL_PROPERTY = "locked/agent.brokerUrl";
    /**
     * Begins with "/", so it is a suffix appended to another key rather than a full key on its
     * own.
     */
    String JAVA_HOME_PROPERTY_SUFFIX = "/java.home";
    String KEYSTORE_PROPERTY = "locked/agent.keystore";
    String KEYSTORE_PASSWORD_PROPERTY = "locked/agent.keystore.pwd";
    String VERIFY_SERVER_IDENTITY = "verify.server.identity";
    String DEFAULT_SYSTEM_ENCODING = "system.default.encoding";

    String CODESTATION_USE_PROXY = "codestation.useProxy";
    String CODESTATION_URL = "codestation.url";
    String CODESTATION_SECURE = "codestation.secure";
    String HTTP_PROXY_HOST = "http.proxyHost";
    String HTTP_PROXY_PORT = "http.proxyPort";
    int DEFAULT_PROXY_PORT = 20080;
    int RELAY_CODESTATION_PROXY_PORT_OFFSET = 1;

    String AGENTCOMM_SERVER_URI = "agentcomm.server.uri";
    String AGENTCOMM_PROXY_URI = "agentcomm.proxy.uri";
    String AGENTCOMM_PUBLICKEYPINCHECK_ENABLED = "agentcomm.publicKeyPinCheck.enabled";
    String AGENTCOMM_TRUSTSTORE = "agentcomm.truststore";
    String AGENTCOMM_TRUSTSTORE_TYPE = "agentcomm.truststore.type";
    String AGENTCOMM_TRUSTSTORE_PASSWORD = "agentcomm.truststore.password";
    String ZOS_SERVER_TOKEN = "server.token";

    String AGENT_LOCK_FILE_PROPERTY = "agent.sa.lockFile";
    String AGENT_LOCK_FILE_DEFAULT = "agent.lck";
    String AGENT_COMPACT = "agent.compact";
    String AGENT_MONOLITHIC = "agent.monolithic";

    String PLUGIN_JAVA_OPTS_FILE_PROP = "plugin.javaopts.file";
    /**
     * The leading slash means the value is appended to a directory string, not resolved against
     * the working directory.
     */
    String PLUGIN_JAVA_OPTS_FILE = "/conf/plugin-javaopts.conf";
    String WORKER_ARGS_CONF_FILE = "bin/worker-args.conf";
    String JAVA_OPTS_FILE = "/conf/agent/javaopts.conf";

    /**
     * Relative to the working directory. When the agent runs from AGENT_HOME/bin, as
     * CompactAgentLauncher requires, this names a var/plugins directory beside bin.
     */
    String PLUGIN_DIRECTORY = "../var/plugins";

    String SCHEME_HOST = "host";
    String SCHEME_HOST_PATH = "host-path";
    String SCHEME_CANONICAL_HOST = "canonical-host";
    String SCHEME_CANONICAL_HOST_PATH = "canonical-host-path";

    /**
     * AgentVersion.writeVersionToFile opens this path as-is, so it is relative to the JVM working
     * directory, e.g. AGENT_HOME/conf/installed.version when started from AGENT_HOME/bin.
     */
    String AGENT_INSTALLED_VERSION_LOCATION = "../conf/installed.version";

    String COMPACT_AWARE = "Compact-Aware";

    String ENCRYPTION_KEYSTORE_ALIAS = "encryption.keystore.alias";
    String ENCRYPTION_KEYSTORE_PWD = "encryption.keystore.password";
    String ENCRYPTION_KEYSTORE_FILEPATH = "encryption.keystore";
    String ENCRYPTION_KEYSTORE_FILEPATH_DEFAULT = "../conf/encryption.keystore";
    /**
     * A standard JCE transformation string of algorithm, mode and padding, in the form
     * Cipher.getInstance accepts.
     */
    String ENCRYPTION_ALGORITHM_AES = "AES/CBC/PKCS5Padding";
    String ENCRYPTION_KEYSTORE_ALIAS_PREFIX = "aes128key";
    String WINDOWS_IMPERSONATER_EXE_PROPERTY = "com.torrotix.shell.impersonation.windows.Impersonater";
    
    String EXEC_MODE_RUN = "run";
    String EXEC_MODE_START = "start";
    String EXEC_MODE_TESTJVM = "_testjvm";
    String EXEC_MODE_SERVICE = "_service";
}
