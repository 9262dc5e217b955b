/*
 * Runs a Rexx program through the ISPF gateway and exports its results as plugin output
 * properties. execute validates the inputs, builds temporary datasets holding a generated driver
 * program, writes per-run ISPF configuration files, then runs the driver with a TSO EXEC command.
 * The gateway return code is stored as RexxReturnCode, and key=value pairs from the output dataset
 * are loaded only when that code is zero. Once the temporary datasets are created, the finally
 * block deletes them on every exit path.
 */
package com.torrotix.air.plugin.command;

import com.ibm.jzos.FileFactory;
import com.ibm.jzos.ZFile;
import com.ibm.urbancode.zos.ispf.gateway.common.IspfGatewayExecutor;
import com.ibm.urbancode.zos.ispf.gateway.common.IspfGatewayXMLInput;
import com.ibm.urbancode.zos.ispf.gateway.common.IspfGatewayXMLResponse;
import com.ibm.urbancode.zos.ispf.gateway.common.ServiceType;
import com.torrotix.air.plugin.command.helpers.TempDatasetHelper;
import com.torrotix.air.plugin.command.helpers.TempIspfFileHelper;
import com.torrotix.air.plugin.command.inputs.PluginInputs;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Properties;

public class RexxExecutor {

    /**
     * Joined with the driver member and SINGLE_QUOTE to form a command like TSO EXEC
     * 'PREFIX.BUZREXX.T...(BUZDRVR)'.
     */
    private static final String TSO_EXEC = "TSO EXEC '";
    private static final String SINGLE_QUOTE = "\'";

    private final Properties inputProperties;
    private final Properties outputProperties;
    /**
     * Exit status returned for any failure, including a nonzero gateway return code.
     */
    private static final int ERROR_CODE = 8;

    /**
     * Initializes the parameters
     * @param inputProperties the parameters that were passed in
     * @param outputProperties the parameters that will be exported as data when the plugin sets the properties
     */
    public RexxExecutor(Properties inputProperties, Properties outputProperties) {
        this.inputProperties = inputProperties;
        this.outputProperties = outputProperties;
    }

    /**
     * This method executes the Rexx program using the ISPF service of the IspfGatewayExecutor class
     * @return an Integer exit code for the plugin process.
     */
    @SuppressWarnings("squid:S2139")
    public int execute() {
        int exitStatus = 0;
        TempDatasetHelper tempDatasetHelper = null;

        try {
            // validate inputs
            PluginInputs pluginInputs = PluginInputs.getValidatedInputs(inputProperties);

            // create temporary Rexx code datasets and populate with code
            tempDatasetHelper =
                    new TempDatasetHelper(pluginInputs.getDsnPrefix(), pluginInputs.getSourceType(),
                            pluginInputs.getSourceValue(), pluginInputs.getRexxArguments());
            // Creates and fills the datasets before the driver member name is passed to the
            // gateway.
            tempDatasetHelper.setupDatasets();

            // create temporary ISPF files and populate
            TempIspfFileHelper tempIspfFileHelper =
                    new TempIspfFileHelper(tempDatasetHelper.getTempPDS(), pluginInputs.getSysprocDatasets(), pluginInputs.getDsnPrefix());
            // Must run before getTemporaryIspfDirectory is called, which returns null until this
            // sets the directory.
            tempIspfFileHelper.setUpIspf();

            // execute the code
            IspfGatewayXMLInput ispfGatewayXMLInput = new IspfGatewayXMLInput(ServiceType.ISPF, TSO_EXEC + tempDatasetHelper.getDriverProgramDataset() + SINGLE_QUOTE);
            IspfGatewayExecutor ispfGatewayExecutor = new IspfGatewayExecutor(pluginInputs.getIspfGatewayPath(), pluginInputs.getDsnPrefix());
            // Puts the per-run directory, which holds the generated ISPZXENV and ISPF.conf, ahead
            // of the other PATH entries.
            ispfGatewayExecutor.prependDirectoryToPATH(tempIspfFileHelper.getTemporaryIspfDirectory());
            long startTime = System.currentTimeMillis();
            IspfGatewayXMLResponse ispfGatewayXMLResponse = ispfGatewayExecutor.execute(ispfGatewayXMLInput);
            // Milliseconds are converted to seconds, so 1530 ms becomes 1.53.
            double elapsedTime = (System.currentTimeMillis() - startTime) / 1000.0;

            if (ispfGatewayXMLResponse.getOutputText() != null) {
                System.out.println(ispfGatewayXMLResponse.getOutputText());
                System.out.println("Elapsed time: " + elapsedTime + " seconds.");
            } else {
                // Without output text, the operations log, reason codes and return code are
                // printed instead.
                printIspfGatewayResponse(ispfGatewayXMLResponse);
            }
            outputProperties.setProperty("RexxReturnCode", String.valueOf(ispfGatewayXMLResponse.getReturnCode()));
            if (ispfGatewayXMLResponse.getReturnCode() != 0) {
                // Returning here skips loading output properties, but the finally block still
                // deletes the datasets.
                return ERROR_CODE;
            }
            setOutputPropertiesFromDataset(tempDatasetHelper.getOutputPropertiesDataset());
        } catch (RuntimeException runtimeException) {
            System.out.println(runtimeException.getMessage());
            exitStatus = ERROR_CODE;
        } catch (Exception exception) {
            exception.printStackTrace();
            exitStatus = ERROR_CODE;
        } finally {
            try {
                if (tempDatasetHelper != null) {
                    tempDatasetHelper.deleteTemporaryDatasets();
                }
            } catch (IOException ioException) {
                ioException.printStackTrace();
                // A failed cleanup turns an otherwise successful run into an error exit.
                exitStatus = ERROR_CODE;
            }
        }
        return exitStatus;
    }

    /**
     * Prints the gateway diagnostics in order: operations log, each reason code, then the return
     * code.
     */
    private void printIspfGatewayResponse(IspfGatewayXMLResponse ispfGatewayXMLResponse) {
        System.out.println("\n\nISPF Gateway Operation log:");
        System.out.println(ispfGatewayXMLResponse.getOperationsLog());

        System.out.println("\n\nISPF Gateway Reason Codes:");
        for (String reasonCode : ispfGatewayXMLResponse.getReasonCodeList()) {
            System.out.println(reasonCode);
        }

        System.out.println("\n\nISPF Gateway Return Code: " + ispfGatewayXMLResponse.getReturnCode());
    }

    private void setOutputPropertiesFromDataset(String rexxOutputPropertiesDataset) throws IOException {
        try (BufferedReader propertiesReader = FileFactory.newBufferedReader(ZFile.getSlashSlashQuotedDSN(rexxOutputPropertiesDataset, true))) {
            // Keys loaded here replace existing entries of the same name, including
            // RexxReturnCode.
            outputProperties.load(propertiesReader);
        }
    }

}
