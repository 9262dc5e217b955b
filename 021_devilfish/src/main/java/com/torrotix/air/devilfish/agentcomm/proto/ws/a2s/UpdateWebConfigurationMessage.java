/*
 * An AgentMessage subtype that carries web configuration values: a server URI, a relay URI, a
 * verify id and an integer threshold. They are set and read only through its plain getters and
 * setters, and nothing else in the class reads or changes them.
 */
package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

/**
 * The strings start null and stay null unless set; threshold starts at 0. No checks are made on
 * the values.
 */
public class UpdateWebConfigurationMessage extends AgentMessage
{
    private String serverUri = null;
    private String relayUri = null;
    private String verifyId = null;
    private int threshold;
    
    public String getServerUri()
    {
        return serverUri;
    }
    
    public void setServerUri(String serverUri)
    {
        this.serverUri = serverUri;
    }
    
    public String getRelayUri()
    {
        return relayUri;
    }
    
    public void setRelayUri(String relayUri)
    {
        this.relayUri = relayUri;
    }
    
    public String getVerifyId()
    {
        return verifyId;
    }
    
    public void setVerifyId(String verifyId)
    {
        this.verifyId = verifyId;
    }
    
    public int getThreshold()
    {
        return threshold;
    }
    
    public void setThreshold(int threshold)
    {
        this.threshold = threshold;
    }
}
