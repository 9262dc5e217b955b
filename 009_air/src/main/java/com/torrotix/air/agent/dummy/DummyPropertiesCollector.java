/*
 * Supplies agent properties from a bundled template by replacing placeholder tokens with values
 * from the setters and the looked-up IP. The setters can run in any order, because each
 * getProperties call reads the fields afresh; any unset field leaves its token as it is.
 */
package com.torrotix.air.agent.dummy;

import com.torrotix.air.agent.AgentNetworkInfoLookup;
import com.torrotix.air.devilfish.apps.agentcontrol.PropertiesCollector;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class DummyPropertiesCollector implements PropertiesCollector {

    private final AgentNetworkInfoLookup ipLookup;
    /**
     * Volatile, so a value set on one thread is seen by a later getProperties call on another.
     */
    private volatile String agentHome;
    private volatile String agentId;
    private volatile String agentName;
    private volatile String agentUser;
    private volatile String agentPath;
    private volatile String serverHost;
    private volatile String serverPort;
    
    public DummyPropertiesCollector(AgentNetworkInfoLookup ipLookup) {
        this.ipLookup = ipLookup;
    }
    
    public void setAgentHome(String agentHome) {
        this.agentHome = agentHome;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }

    public void setAgentPath(String agentPath) {
        this.agentPath = agentPath;
    }

    public void setAgentUser(String agentUser) {
        this.agentUser = agentUser;
    }

    public void setServerHost(String serverHost) {
        this.serverHost = serverHost;
    }

    public void setServerPort(String serverPort) {
        this.serverPort = serverPort;
    }

    public Map<String, String> getProperties() {
        HashMap<String, String> result = new HashMap<>();
        
        Properties p = new Properties();
        // The resource name is relative, so it is resolved against this class's package.
        InputStream in = this.getClass().getResourceAsStream("prop-collector.properties");
        try {
            try {
                p.load(in);
            }
            finally {
                in.close();
            }
        }
        catch (IOException e) {
            // A failed load is only printed; the method carries on with whatever was loaded, plus
            // the ip entry.
            e.printStackTrace();
        }
        
        String agentIp = ipLookup.getIp();
        // Falls back to the loopback address when the lookup yields nothing, so the IP and host
        // tokens and the ip entry are always filled.
        if (agentIp == null) {
            agentIp = "127.0.0.1";
        }
        
        String[] tokens = new String[] {
                "@AGENTHOME@",
                "@AGENTIP@",
                "@AGENTID@",
                "@AGENTNAME@",
                "@AGENTHOST@",
                "@AGENTUSER@",
                "@AGENTPATH@",
                "@SERVERHOST@",
                "@SERVERPORT@"
        };
        
        // Matched to tokens by index, so both arrays must keep the same order and length; agentIp
        // fills both the IP and host tokens.
        String[] values = new String[] {
                agentHome,
                agentIp,
                agentId,
                agentName,
                agentIp,
                agentUser,
                agentPath,
                serverHost,
                serverPort
        };
        
        for (Map.Entry<Object, Object> e : p.entrySet()) {
            String v = e.getValue().toString();
            for (int i = 0; i < tokens.length; i++) {
                if (values[i] != null) {
                    v = v.replace(tokens[i], values[i]);
                }
            }
            result.put(e.getKey().toString(), v);
        }
        
        // Put after the template entries, so it overrides any template key named ip.
        result.put("ip", agentIp);
        
        return result;
    }

    /**
     * Never reports errors; the returned map is empty and immutable.
     */
    public Map<String, String> getErrors() {
        return Collections.emptyMap();
    }

}
