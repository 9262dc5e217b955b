/*
 * Runs as a plugin step that deletes the backup directory kept for one component version under the
 * deployment base path. main reads four step properties and rejects any that is null or empty. It
 * then resolves the version directory from them and removes it recursively when it exists. The
 * exit code reports the outcome: 0 after a deletion or a missing directory, 1 after any exception.
 */
package com.torrotix.air.plugin.command;

import com.ibm.torrotix.zos.common.util.Console;
import com.ibm.torrotix.zos.common.util.FileHelper;
import com.ibm.torrotix.zos.common.util.GenericHelper;
import com.ibm.torrotix.zos.common.util.JDeploymentHelper;
import com.torrotix.airplugins.AirPluginTool;

import java.io.File;
import java.util.Properties;

public class CleanupBackupFiles
{
    public static void main(String[] args)
    {
        // Exit status for every failure path; success exits inside the try, so this value is
        // reached only from a catch.
        int ERR_CODE = 1;
        try
        {
            // Needs two arguments; with fewer, the ArrayIndexOutOfBoundsException lands in the
            // generic catch and the step exits with 1.
            AirPluginTool apTool = new AirPluginTool(args[0], args[1]);
            Properties inputProperties = apTool.getStepProperties();

            String resourceId = JDeploymentHelper.getStringInput(inputProperties.getProperty("resourceId"));
            String componentName = JDeploymentHelper.getStringInput(inputProperties.getProperty("componentName"));
            String versionName = JDeploymentHelper.getStringInput(inputProperties.getProperty("versionName"));
            String deployBasePath = JDeploymentHelper.getStringInput(inputProperties.getProperty("deployBasePath"));

            // Inputs are checked in this order, so only the first empty one is reported.
            if (GenericHelper.isNullOrEmpty(deployBasePath))
            {
                throw new IllegalArgumentException(" [Error] Deployment Base Path is either null or empty");
            }

            if (GenericHelper.isNullOrEmpty(versionName))
            {
                throw new IllegalArgumentException(" [Error] Version Name is either null or empty");
            }

            if (GenericHelper.isNullOrEmpty(componentName))
            {
                throw new IllegalArgumentException(" [Error] Component Name is either null or empty");
            }

            if (GenericHelper.isNullOrEmpty(resourceId))
            {
                throw new IllegalArgumentException(" [Error] Resource Id is either null or empty");
            }

            File deployBasePathForVersion = new File(JDeploymentHelper.getVersionPathInDeployBasePath(
                    deployBasePath,
                    resourceId,
                    componentName,
                    versionName,
                    true));

            if (deployBasePathForVersion.exists() && deployBasePathForVersion.isDirectory())
            {
                // Only the directory's own write permission is tested here; a deletion that still
                // fails is caught through the deleteDirectory result below.
                if (!deployBasePathForVersion.canWrite())
                {
                    throw new IllegalArgumentException(" [Error] User does not have WRITE permission to delete backup files from directory "
                            + deployBasePathForVersion.getCanonicalPath());
                }

                Console.printActionTitle("Cleaning up backup files from " + deployBasePathForVersion.getCanonicalPath());

                if (!FileHelper.deleteDirectory(deployBasePathForVersion))
                {
                    throw new IllegalArgumentException(" [Error] Failed to delete backup files from " + deployBasePathForVersion.getCanonicalPath());
                }
            }
            else
            {
                // An absent directory is a warning, not an error, and the step still exits with 0.
                System.out.println(" [Warning] Directory " + deployBasePathForVersion.getCanonicalPath()
                        + " does not exist. No cleanup action run for " + versionName);
            }

            System.out.println();
            System.exit(0);
        }
        catch (IllegalArgumentException iae)
        {
            // Input errors print just their message, while any other exception prints a stack
            // trace.
            System.out.println(iae.getMessage());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        System.exit(ERR_CODE);
    }
}
