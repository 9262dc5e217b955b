/*
 * Validates the delete inputs, turns them into action records, writes those to a temporary action
 * dataset named from the dataset prefix, and runs BUZDEPV2 against it. It prints the program's
 * output and returns its exit code. The temporary dataset is deleted whether the run succeeds or
 * throws.
 */
package com.torrotix.air.plugin.command.delete;

import com.ibm.torrotix.zos.common.util.Buzdepv2Executor;
import com.ibm.torrotix.zos.common.util.DeleteActionRecordsLoader;
import com.ibm.torrotix.zos.common.util.ProcessExecutor;
import com.ibm.torrotix.zos.dataset.util.ActionDatasetBuilder;
import com.ibm.torrotix.zos.dataset.util.DatasetHelper;
import com.ibm.torrotix.zos.dataset.util.TempDsnNameHelper;
import com.torrotix.air.plugin.inputs.DeleteDatasetInput;
import com.torrotix.air.plugin.inputs.InvalidInputException;
import com.torrotix.air.plugin.inputs.MissingInputException;

import java.util.Properties;

/**
 * Deletes datasets, or members of one PDS, by writing DELETE action records to a temporary dataset that the
 * toolkit's BUZDEPV2 program applies.
 */
public class DeleteDatasets {

    private final Properties inputProperties;

    public DeleteDatasets(Properties inputProperties, Properties outputProperties) {
        this.inputProperties = inputProperties;
    }

    public int execute() throws Exception {
        DeleteDatasetInput inputs = new DeleteDatasetInput(inputProperties);
        try {
            inputs.validateInputs();
        } catch (MissingInputException | InvalidInputException exception) {
            System.out.println(" [Error] " + exception.getMessage());
            return 1;
        }
        DeleteActionRecordsLoader loader = new DeleteActionRecordsLoader(inputs);
        loader.load();
        // Only the name comes from the prefix here; the dataset itself is made by the builder
        // below.
        String actionDataset = TempDsnNameHelper.getActionDsnName(inputs.getDsnPrefix());
        // The try opens before the build, so a partly built action dataset is deleted too.
        try {
            new ActionDatasetBuilder(loader.getActionRecords(), actionDataset).build();
            ProcessExecutor processExecutor = new Buzdepv2Executor(actionDataset, inputs.getDsnPrefix(),
                    inputs.getIspfGatewayBinariesPath()).execute();
            System.out.print(processExecutor.getProcessOutput());
            // The exit code of BUZDEPV2 becomes this command's result unchanged.
            return processExecutor.getExitCode();
        } finally {
            DatasetHelper.deleteDataset(actionDataset);
        }
    }
}
