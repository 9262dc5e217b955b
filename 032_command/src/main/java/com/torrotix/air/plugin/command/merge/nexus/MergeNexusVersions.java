/*
 * Entry point for merging versions with the NEXUS repository type. It works like the ARTIFACTORY
 * entry point, except that MergeNexusVersionsInputs validates the inputs, and it returns 0 after
 * MergeVersions finishes and 1 after any exception.
 */
package com.torrotix.air.plugin.command.merge.nexus;

import com.torrotix.air.plugin.command.utils.MissingInputException;
import com.torrotix.air.plugin.command.merge.common.MergeVersions;
import com.torrotix.air.plugin.command.merge.common.MergeVersionsInput;

import java.util.Properties;

public class MergeNexusVersions {

    private final Properties inputProperties;

    public MergeNexusVersions(Properties inputProperties, Properties outputProperties) {
        this.inputProperties = inputProperties;
    }

    public int execute() {
        try {
            MergeVersionsInput pluginInputs = MergeNexusVersionsInputs.getValidatedInputs(inputProperties);
            MergeVersions mergeVersions = new MergeVersions(pluginInputs);
            mergeVersions.execute();
            return 0;
        }
        catch (MissingInputException mie) {
            // Missing inputs print only their message and other exceptions print a stack trace;
            // both cases end in return 1.
            System.out.println(" [Error] " + mie.getMessage());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return 1;
    }
}
