/*
 * Reads the TSO/ISPF step's settings from a Properties object and checks that the required ones
 * are present. The private constructor makes getValidatedInputs the only way to obtain an
 * instance, so every instance has been through validate. Text values are trimmed, flags are parsed
 * as booleans, and the result cannot be changed afterwards.
 */
package com.torrotix.air.plugin.command.tso.ispf;

import com.torrotix.air.plugin.inputs.InputsValidator;

import java.util.Properties;

class TsoIspfInputs {

    public static final String COMMANDS = "tsoCommand";
    public static final String ISPF_GATEWAY_PATH = "ispfGatewayPath";
    public static final String STOP_ON_FAIL = "stopOnFail";
    public static final String REUSE_SESSION = "reuseSession";
    public static final String SHOW_LOG = "showLog";
    public static final String SERVICE_TYPE = "serviceType";
    public static final String ISP_PROF = "ispProf";

    private final String commands;
    private final String ispfGatewayPath;
    private final boolean isStopOnFailSet;
    private final boolean isReuseSessionSet;
    private final boolean isShowLogSet;
    private final String serviceType;
    private final String ispProf;

    private TsoIspfInputs(Properties inputProperties) {
        // getProperty returns null for a missing key, so a missing command, gateway path, service
        // type or profile fails here with NullPointerException, before validation runs.
        this.commands = inputProperties.getProperty(COMMANDS).trim();
        this.ispfGatewayPath = inputProperties.getProperty(ISPF_GATEWAY_PATH).trim();
        // parseBoolean yields true only for "true" in any letter case; a missing key or any other
        // text gives false.
        this.isStopOnFailSet = Boolean.parseBoolean(inputProperties.getProperty(STOP_ON_FAIL));
        this.isReuseSessionSet = Boolean.parseBoolean(inputProperties.getProperty(REUSE_SESSION));
        this.isShowLogSet = Boolean.parseBoolean(inputProperties.getProperty(SHOW_LOG));
        this.serviceType = inputProperties.getProperty(SERVICE_TYPE).trim();
        this.ispProf = inputProperties.getProperty(ISP_PROF).trim();
    }

    public static TsoIspfInputs getValidatedInputs(Properties inputProperties) {
        TsoIspfInputs pluginInputs = new TsoIspfInputs(inputProperties);
        pluginInputs.validate();
        return pluginInputs;
    }

    /**
     * Only the commands and the gateway path are checked; the service type is checked later, when
     * the helper converts it to an enum.
     */
    private void validate() {
        InputsValidator.checkIfEmpty(this.commands, "TSO and ISPF commands");
        InputsValidator.checkIfEmpty(this.ispfGatewayPath, "ISPF Gateway Path");
    }

    public String getCommands() {
        return this.commands;
    }

    public String getIspfGatewayPath() {
        return this.ispfGatewayPath;
    }


    public boolean isStopOnFailSet() {
        return this.isStopOnFailSet;
    }

    public boolean isReuseSessionSet() {
        return this.isReuseSessionSet;
    }

    public boolean isShowLogSet() {
        return this.isShowLogSet;
    }

    public String getServiceType() {
        return this.serviceType;
    }

    public String getIspProf() {
        return this.ispProf;
    }
}
