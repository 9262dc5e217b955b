package com.torrotix.air.agent.codestation;

import com.torrotix.air.agent.AgentConstants;

/**
 * Where the agent downloads artifacts (Java packages) from, read from the system properties the
 * agent sets from installed.properties: "codestation.url", or, behind a relay
 * ("http.proxyHost"/"http.proxyPort"), the relay's artifact port (proxy port + 1, https unless
 * "codestation.secure" is false). With neither, or with "codestation.useProxy", the agent uses the
 * main server through the proxy.
 */
public class CodestationConfig {
    private final String codestationUrl;
    private final String proxyHost;
    private final int proxyPort;
    private final boolean useMainServer;
    private final boolean verifyCerts;

    public CodestationConfig() {
        proxyHost = trimToNull(System.getProperty(AgentConstants.HTTP_PROXY_HOST));
        proxyPort = parsePort(System.getProperty(AgentConstants.HTTP_PROXY_PORT));
        String url = trimToNull(System.getProperty(AgentConstants.CODESTATION_URL));
        if (url == null && proxyHost != null) {
            boolean secure = Boolean.parseBoolean(System.getProperty(AgentConstants.CODESTATION_SECURE, "true"));
            url = (secure ? "https" : "http") + "://" + proxyHost + ":"
                    + (proxyPort + AgentConstants.RELAY_CODESTATION_PROXY_PORT_OFFSET);
        }
        codestationUrl = url;
        useMainServer = url == null || Boolean.getBoolean(AgentConstants.CODESTATION_USE_PROXY);
        verifyCerts = Boolean.getBoolean(AgentConstants.VERIFY_SERVER_IDENTITY);
    }

    public String getCodestationUrl() {
        return codestationUrl;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public boolean isUseMainServer() {
        return useMainServer;
    }

    public boolean isVerifyCerts() {
        return verifyCerts;
    }

    private static String trimToNull(String s) {
        return s == null || s.trim().isEmpty() ? null : s.trim();
    }

    private static int parsePort(String port) {
        try {
            return port == null ? AgentConstants.DEFAULT_PROXY_PORT : Integer.parseInt(port.trim());
        }
        catch (NumberFormatException e) {
            return AgentConstants.DEFAULT_PROXY_PORT;
        }
    }
}
