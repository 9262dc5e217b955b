/*
 * Builds the request document for the gateway from a service and a command, plus optional session
 * and profile settings; getXml can be called any number of times and always reflects the current
 * setters.
 */
package com.ibm.urbancode.zos.ispf.gateway.common;

/**
 * One gateway request: the service, the command and the session options, written as the request XML.
 */
public class IspfGatewayXMLInput {

    private final ServiceType serviceType;
    private final String command;
    /**
     * Defaults to NONE, so the session element is written even when setSession is never called.
     */
    private Session session = Session.NONE;
    private String ispProf;

    public IspfGatewayXMLInput(ServiceType serviceType, String command) {
        this.serviceType = serviceType;
        this.command = command;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    public void setIspProf(String ispProf) {
        this.ispProf = ispProf;
    }

    public String getXml() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<ISPF-INPUT><SERVICE-REQUEST>");
        xml.append("<service>").append(serviceType).append("</service>");
        xml.append("<session>").append(session).append("</session>");
        // A null or empty profile leaves the ispprof element out entirely.
        if (ispProf != null && !ispProf.isEmpty()) {
            xml.append("<ispprof>").append(escape(ispProf)).append("</ispprof>");
        }
        xml.append("<command>").append(escape(command)).append("</command>");
        return xml.append("</SERVICE-REQUEST></ISPF-INPUT>\n").toString();
    }

    /**
     * The ampersand is replaced first so the entities added for angle brackets are not escaped
     * twice; quotes stay as they are because these values only go into element text.
     */
    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
