/*
 * Runs the BUZDEPV2 rexx program against an action dataset. It copies the rexx source from the
 * plugin home into a temporary dataset named from the dataset prefix, then launches
 * startispf_tso.sh with that dataset, the program name and the action dataset as arguments. The
 * child process gets an ISPF log directory under the toolkit home, a PATH with the toolkit conf
 * directory and the gateway binaries ahead of the inherited PATH, and the prefix as CGI_ISPPREF.
 * execute drives the whole sequence and deletes the temporary dataset afterwards, whether or not
 * the run succeeded.
 */
package com.ibm.torrotix.zos.common.util;

import com.ibm.torrotix.zos.dataset.util.DatasetHelper;
import com.ibm.torrotix.zos.dataset.util.RexxFileToDatasetConvertor;
import com.ibm.torrotix.zos.dataset.util.TempDsnNameHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Executes the BUZDEPV2 rexx program through the ISPF gateway for an action dataset.
 * <p>
 */
public class Buzdepv2Executor {

    private final String actionDsn;
    private final String dsnPrefix;
    private final String ispfGatewayBinariesPath;

    public Buzdepv2Executor(final String actionDsn
            , final String dsnPrefix
            , final String ispfGatewayBinariesPath) {
        this.actionDsn = actionDsn;
        this.dsnPrefix = dsnPrefix;
        this.ispfGatewayBinariesPath = ispfGatewayBinariesPath;
    }

    /**
     * Execute BUZDEPV2 rexx script with the action dataset.
     * @return the executed process result.
     * @throws Exception throws exception if the rexx program cannot be copied or run
     */
    public ProcessExecutor execute() throws Exception {
        // The same temporary name is used for the copy, as the script argument and for the delete
        // in finally.
        final String rexxDataset = TempDsnNameHelper.getRexxDsnName(this.dsnPrefix);

        try {
            this.copyRexxProgramToDataset(rexxDataset);
            final List<String> ispfProcessArguments = this.buildIspfProcessArguments(rexxDataset);
            final Map<String, String> envVariables = this.buildEnvVariables();

            final ProcessExecutor processExecutor = new ProcessExecutor(this.getProcessBuilder(ispfProcessArguments, envVariables));
            processExecutor.execute();

            // ProcessExecutor.execute has already waited for the process, so the returned object
            // holds the exit code and the captured output of the finished run.
            return processExecutor;
        } finally {
            //delete rexx dataset created earlier
            DatasetHelper.deleteDataset(rexxDataset);
        }
    }

    private ProcessBuilder getProcessBuilder(final List<String> ispfGatewayArguments, final Map<String, String> environmentVariables) {
        final String[] commandArguments = ispfGatewayArguments.toArray(new String[0]);
        final ProcessBuilder processBuilder = new ProcessBuilder(commandArguments);
        final Map<String, String> env = processBuilder.environment();
        // putAll overlays the built variables on the inherited environment, so these three keys
        // replace inherited values while all other variables pass through.
        env.putAll(environmentVariables);

        return processBuilder;
    }

    private Map<String, String> buildEnvVariables() {
        final Map<String, String> env = new HashMap<String, String>();
        env.put(EnvVariableName.ISPF_LOG_DIR, SystemEnv.getBuzToolkitHome() + "/var/log/ispf");
        // Search order is toolkit conf, then gateway binaries, then inherited PATH; for example
        // home /opt/buz, binaries /usr/lpp/ispf/bin and PATH /bin give
        // /opt/buz/conf/toolkit:/usr/lpp/ispf/bin:/bin.
        env.put(EnvVariableName.PATH, SystemEnv.getBuzToolkitHome() + "/conf/toolkit" + File.pathSeparator + this.ispfGatewayBinariesPath
                + File.pathSeparator + this.getCurrentEnvPath());


        /*
         *  The ISPF profile prefix is passed to the gateway through CGI_ISPPREF.
         */
        env.put(EnvVariableName.CGI_ISPPREF, this.dsnPrefix);

        return env;
    }

    private String getCurrentEnvPath() {
        // An unset PATH yields an empty string, so the built PATH ends in a separator instead of
        // the text null.
        return System.getenv(EnvVariableName.PATH) == null ? "" : System.getenv(EnvVariableName.PATH);
    }

    private void copyRexxProgramToDataset(final String rexxDataset) throws IOException {
        final String rexxFilePath = SystemEnv.getPluginHome() + File.separator + "BUZDEPV2.rexx";
        final RexxFileToDatasetConvertor convertor = new RexxFileToDatasetConvertor(rexxFilePath, rexxDataset);
        convertor.convert();
    }

    private List<String> buildIspfProcessArguments(final String tempRexxDataset) {
        final List<String> arguments = new ArrayList<String>();

        // Argument order is fixed: script path, temporary rexx dataset, program name BUZDEPV2,
        // then the action dataset.
        arguments.add(this.getStartIspfScriptPath());
        arguments.add(tempRexxDataset);
        arguments.add("BUZDEPV2");
        arguments.add(this.actionDsn);

        return arguments;
    }

    private String getStartIspfScriptPath() {
        return SystemEnv.getPluginHome() + File.separator + "startispf_tso.sh";
    }

}
