/*
 * Runs one TSO or ISPF command through the ISPF gateway and keeps the result for the caller to
 * read. The constructor fixes the gateway path, session mode, service type and ISPF profile from
 * the validated inputs. Each runCommand call clears the previous result, builds the gateway's
 * environment and XML request, executes it, and then fills the output fields according to the
 * service type. The getters are meant to be read after runCommand, and each call replaces what the
 * one before it stored.
 */
package com.torrotix.air.plugin.command.tso.ispf;

import com.ibm.urbancode.zos.ispf.gateway.common.IspfGatewayExecutor;
import com.ibm.urbancode.zos.ispf.gateway.common.IspfGatewayXMLInput;
import com.ibm.urbancode.zos.ispf.gateway.common.IspfGatewayXMLResponse;
import com.ibm.urbancode.zos.ispf.gateway.common.ServiceType;
import com.ibm.urbancode.zos.ispf.gateway.common.Session;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

class TsoIspfHelper {

    private static final String PATH = "PATH";
    private static final String CGI_CEATSO = "CGI_CEATSO";
    private static final String LEGACY_ISPF_GATEWAY = "FALSE";

    /**
     * REUSE when the reuse-session input is true, otherwise NONE; the same mode is sent with every
     * command this helper runs.
     */
    private final Session session;
    private final String ispfGatewayPath;
    private final ServiceType serviceType;
    private final String ispProf;

    /**
     * These four fields hold the result of the last runCommand call only; they are reset at the
     * start of each call.
     */
    private String outputText;
    private int returnCode;
    private String reasonCode;
    private String operationsLog;

    public TsoIspfHelper(TsoIspfInputs tsoIspfInputs) {
        this.ispfGatewayPath = tsoIspfInputs.getIspfGatewayPath();
        this.session = tsoIspfInputs.isReuseSessionSet() ? Session.REUSE : Session.NONE;
        // Enum valueOf needs an exact constant name, so a service type that is not one throws
        // IllegalArgumentException here, before any command is run.
        this.serviceType = ServiceType.valueOf(tsoIspfInputs.getServiceType());
        this.ispProf = tsoIspfInputs.getIspProf();
    }

    public int getReturnCode() {
        return this.returnCode;
    }

    public String getServiceType() {
        return this.serviceType.toString();
    }

    public String getReasonCode() {
        return this.reasonCode;
    }

    public String getOutputText() {
        return this.outputText;
    }

    public String getOperationsLog() {
        return this.operationsLog;
    }

    public void runCommand(String command)
            throws IOException, ParserConfigurationException, InterruptedException, SAXException {
        // Resetting first means that if execute throws, the getters return empty strings and 0,
        // not values left from an earlier command.
        initializeOutputFields();

        HashMap<String, String> environmentVariables = new HashMap<>();
        // The gateway directory is appended to the inherited PATH, so it is searched after the
        // system's own entries.
        environmentVariables.put(PATH, System.getenv(PATH) + File.pathSeparator + this.ispfGatewayPath);
        environmentVariables.put(CGI_CEATSO, LEGACY_ISPF_GATEWAY);

        IspfGatewayExecutor ispfGatewayExecutor = new IspfGatewayExecutor(this.ispfGatewayPath, getIspfGatewayInput(command));
        ispfGatewayExecutor.setEnvironmentVars(environmentVariables);

        executeCommandUsingIspfGateway(ispfGatewayExecutor);
    }

    private void initializeOutputFields() {
        this.outputText = "";
        this.operationsLog = "";
        this.returnCode = 0;
        this.reasonCode = "";
    }

    private IspfGatewayXMLInput getIspfGatewayInput(String command) {
        IspfGatewayXMLInput ispfGatewayXMLInput = new IspfGatewayXMLInput(serviceType, command);
        // The ISPF profile goes into the request only for the ISPF service; TSO requests carry
        // just the command and the session mode.
        ispfGatewayXMLInput.setSession(session);
        if (this.serviceType == ServiceType.ISPF) {
            ispfGatewayXMLInput.setIspProf(this.ispProf);
        }

        return ispfGatewayXMLInput;
    }

    private void executeCommandUsingIspfGateway(IspfGatewayExecutor ispfGatewayExecutor)
            throws IOException, ParserConfigurationException, InterruptedException, SAXException {
        IspfGatewayXMLResponse ispfGatewayXMLResponse = ispfGatewayExecutor.execute();
        // The operations log is copied for every service type, even one that neither branch below
        // handles.
        this.operationsLog = ispfGatewayXMLResponse.getOperationsLog();

        if (this.serviceType == ServiceType.TSO) {
            processTsoCommandOutput(ispfGatewayXMLResponse);
        } else if (this.serviceType == ServiceType.ISPF) {
            processIspfCommandOutput(ispfGatewayXMLResponse);
        }
    }

    private void processIspfCommandOutput(IspfGatewayXMLResponse ispfGatewayXMLResponse) {
        this.outputText = ispfGatewayXMLResponse.getOutputText();
        this.returnCode = ispfGatewayXMLResponse.getReturnCode();
        // Reason codes are collected only on a positive return code; with 0 the field keeps the
        // empty string from the reset.
        if (this.returnCode > 0) {
            StringBuilder stringBuilder = new StringBuilder();
            for (String reasonCode : ispfGatewayXMLResponse.getReasonCodeList()) {
                // Each code is followed by a line separator, so codes ["A", "B"] give "A",
                // separator, "B", separator, with a trailing separator.
                stringBuilder.append(reasonCode).append(System.lineSeparator());
            }

            this.reasonCode = stringBuilder.toString();
        }
    }

    private void processTsoCommandOutput(IspfGatewayXMLResponse ispfGatewayXMLResponse) {
        // For TSO only the output text is taken, so the return code stays 0 and the reason code
        // stays empty.
        this.outputText = ispfGatewayXMLResponse.getOutputText();
    }

    public boolean isServiceTypeIspf() {
        return this.serviceType == ServiceType.ISPF;
    }
}
