/*
 * Holds the inputs of a package deployment step. The constructor reads every value from the step
 * properties, trimming strings and parsing flags, and validateInputs then checks the required
 * ones. Callers read the results through getters and the incremental-mode predicates, and
 * skipBackup is the only mutator. The HFS target value is stored as converted by HfsMappingHelper,
 * with a flag recording whether it used the comma-separated layout.
 */
package com.torrotix.air.plugin.inputs;

import java.util.Properties;

public class DeployPackageInputs
{
    /**
     * Property keys looked up in the constructor; each must be present in the properties passed to
     * it.
     */
    public static final String RESOURCE_ID = "resourceId";
    public static final String COMPONENT_ID = "componentId";
    public static final String COMPONENT_NAME = "componentName";
    public static final String VERSION_NAME = "versionName";
    public static final String VERSION_ID = "versionId";
    public static final String VERSION_TYPE = "versionType";
    public static final String DEPLOY_BASE_PATH = "deployBasePath";
    public static final String TEMP_DSN_PREFIX = "tempDsnPrefix";
    public static final String PDS_MAPPING = "pdsMapping";
    public static final String CHECK_ACCESS = "checkAccess";
    public static final String ALLOW_CREATE_DATASET = "allowCreateDataset";
    public static final String ALLOW_CREATE_DIRECTORY = "allowCreateDirectory";
    public static final String VERSION_MERGE = "versionMerge";
    public static final String PRINT_LOGS = "printLogs";
    public static final String DELETE_CURRENT_CONTENTS = "deleteCurrentContents";
    public static final String INCREMENTAL_MODE = "incrementalMode";
    /**
     * Accepted incrementalMode values, compared case-insensitively, so 'full' or 'Runtime' also
     * pass.
     */
    public static final String INCREMENTAL_MODE_FULL = "FULL";
    public static final String INCREMENTAL_MODE_INVENTORY = "INVENTORY";
    public static final String INCREMENTAL_MODE_RUNTIME = "RUNTIME";
    public static final String CONTAINER_FILTER = "containerFilter";
    public static final String BINDER_PATH = "binderPath";
    public static final String HFS_TARGET_DIR = "hfsTargetDir";
    public static final String DO_BACKUP = "doBackup";

    /**
     * String fields are never null after construction, because calling trim on a missing property
     * would already have thrown.
     */
    private final String resourceId;
    private final String componentId;
    private final String componentName;
    private final String versionName;
    private final String versionId;
    private final String versionType;
    private final String deployBasePath;
    private final String tempDsnPrefix;
    private final String pdsMapping;
    private final boolean isCheckAccessEnabled;
    private final boolean isCreateDatasetAllowed;
    private final boolean isCreateDirectoryAllowed;
    private final boolean isMergedVersion;
    private final boolean isPrintLogsEnabled;
    private final boolean isDeleteCurrentContentsEnabled;
    private final String incrementalMode;
    private final String containerFilter;
    private final String binderPath;
    private final String hfsMapping;
    /**
     * Not final, so skipBackup can switch backups off after construction.
     */
    private boolean isBackupEnabled;
    private final boolean isOldHfsMappingFormat;

    /**
     * Flags use Boolean.parseBoolean, so only 'true' in any letter case gives true; 'yes', '1' or
     * an empty value all give false.
     */
    public DeployPackageInputs(Properties inputProperties)
    {
        resourceId = inputProperties.getProperty(DeployPackageInputs.RESOURCE_ID).trim();
        componentId = inputProperties.getProperty(DeployPackageInputs.COMPONENT_ID).trim();
        componentName = inputProperties.getProperty(DeployPackageInputs.COMPONENT_NAME).trim();
        versionName = inputProperties.getProperty(DeployPackageInputs.VERSION_NAME).trim();
        versionId = inputProperties.getProperty(DeployPackageInputs.VERSION_ID).trim();
        versionType = inputProperties.getProperty(DeployPackageInputs.VERSION_TYPE).trim();
        deployBasePath = inputProperties.getProperty(DeployPackageInputs.DEPLOY_BASE_PATH).trim();
        tempDsnPrefix = inputProperties.getProperty(DeployPackageInputs.TEMP_DSN_PREFIX).trim();
        pdsMapping = inputProperties.getProperty(DeployPackageInputs.PDS_MAPPING).trim();
        incrementalMode = inputProperties.getProperty(DeployPackageInputs.INCREMENTAL_MODE).trim();
        containerFilter = inputProperties.getProperty(DeployPackageInputs.CONTAINER_FILTER).trim();
        binderPath = inputProperties.getProperty(DeployPackageInputs.BINDER_PATH).trim();

        String hfsTargetDir = inputProperties.getProperty(DeployPackageInputs.HFS_TARGET_DIR).trim();
        // The old-format flag is the negation of the comma-separated check on the same raw value
        // that determineMapping converts.
        isOldHfsMappingFormat = !HfsMappingHelper.hasCommaSeparatedMapping(hfsTargetDir);
        hfsMapping = HfsMappingHelper.determineMapping(hfsTargetDir);

        isCheckAccessEnabled = Boolean.parseBoolean(inputProperties.getProperty(DeployPackageInputs.CHECK_ACCESS).trim());
        isCreateDatasetAllowed = Boolean.parseBoolean(inputProperties.getProperty(DeployPackageInputs.ALLOW_CREATE_DATASET).trim());
        isCreateDirectoryAllowed = Boolean.parseBoolean(inputProperties.getProperty(DeployPackageInputs.ALLOW_CREATE_DIRECTORY).trim());
        isMergedVersion = Boolean.parseBoolean(inputProperties.getProperty(DeployPackageInputs.VERSION_MERGE).trim());
        isPrintLogsEnabled = Boolean.parseBoolean(inputProperties.getProperty(DeployPackageInputs.PRINT_LOGS).trim());
        isDeleteCurrentContentsEnabled = Boolean.parseBoolean(inputProperties.getProperty(DeployPackageInputs.DELETE_CURRENT_CONTENTS).trim());
        isBackupEnabled = Boolean.parseBoolean(inputProperties.getProperty(DeployPackageInputs.DO_BACKUP).trim());
    }

    /**
     * Checks run in this order and stop at the first failure. Temp DSN prefix, PDS mapping,
     * container filter and HFS target dir are not checked here and may be empty.
     */
    public void validateInputs()
    {
        InputsValidator.checkIfEmpty(resourceId, "Resource Id");
        InputsValidator.checkIfEmpty(componentId, "Component Id");
        InputsValidator.checkIfEmpty(componentName, "Component Name");
        InputsValidator.checkIfEmpty(versionName, "Version Name");
        InputsValidator.checkIfEmpty(versionId, "Version Id");
        InputsValidator.checkIfEmpty(versionType, "Version Type");
        // Runs only after the emptiness check, so the validator never receives an empty version
        // type.
        new VersionTypeValidator(versionType).validate();

        InputsValidator.checkIfEmpty(deployBasePath, "Deploy Base Path");

        // The emptiness check comes first, so an empty mode reports 'Delta Deploy cannot be
        // empty.' rather than the invalid-value message.
        InputsValidator.checkIfEmpty(incrementalMode, "Delta Deploy");
        validateIncrementalMode();

        // Binder API path is required whatever the incremental mode is.
        InputsValidator.checkIfEmpty(binderPath, "Binder API Path");
    }

    private void validateIncrementalMode()
    {
        // 'inventory' matches INVENTORY and returns; any value outside the three modes falls
        // through to the exception.
        if (incrementalModeIsFull() || incrementalModeIsInventory() || incrementalModeIsRuntime())
        {
            return;
        }

        // With mode 'DELTA' the message reads 'Invalid delta deploy - DELTA. Valid delta deploy
        // values are FULL/INVENTORY/RUNTIME'.
        throw new InvalidInputException("Invalid delta deploy - " + incrementalMode + ". "
                + "Valid delta deploy values are "
                + INCREMENTAL_MODE_FULL + "/" + INCREMENTAL_MODE_INVENTORY + "/" + INCREMENTAL_MODE_RUNTIME);
    }

    /**
     * These predicates are public and may be called before validateInputs; for a value outside the
     * three modes all of them return false.
     */
    public boolean incrementalModeIsRuntime()
    {
        return incrementalMode.equalsIgnoreCase(INCREMENTAL_MODE_RUNTIME);
    }

    public boolean incrementalModeIsInventory()
    {
        return incrementalMode.equalsIgnoreCase(INCREMENTAL_MODE_INVENTORY);
    }

    public boolean incrementalModeIsFull()
    {
        return incrementalMode.equalsIgnoreCase(INCREMENTAL_MODE_FULL);
    }

    public String getResourceId()
    {
        return resourceId;
    }

    public String getComponentId()
    {
        return componentId;
    }

    public String getComponentName()
    {
        return componentName;
    }

    public String getVersionName()
    {
        return versionName;
    }

    public String getVersionId()
    {
        return versionId;
    }

    public String getVersionType()
    {
        return versionType;
    }

    public String getDeployBasePath()
    {
        return deployBasePath;
    }

    public boolean isCheckAccessEnabled()
    {
        return isCheckAccessEnabled;
    }

    public String getPdsMapping()
    {
        return pdsMapping;
    }

    public String getTempDsnPrefix()
    {
        return tempDsnPrefix;
    }

    public boolean isCreateDirectoryAllowed()
    {
        return isCreateDirectoryAllowed;
    }

    public boolean isCreateDatasetAllowed()
    {
        return isCreateDatasetAllowed;
    }

    public boolean isMergedVersion()
    {
        return isMergedVersion;
    }

    public boolean isPrintLogsEnabled()
    {
        return isPrintLogsEnabled;
    }

    public boolean isDeleteCurrentContentsEnabled()
    {
        return isDeleteCurrentContentsEnabled;
    }

    public String getContainerFilter()
    {
        return containerFilter;
    }

    public String getBinderPath()
    {
        return binderPath;
    }

    /**
     * An empty string, which a blank input trims to, means no filter.
     */
    public boolean hasContainerFilter()
    {
        return !containerFilter.isEmpty();
    }

    public String getHfsMapping()
    {
        return hfsMapping;
    }

    /**
     * True when HfsMappingHelper found no comma-separated mapping in the HFS target dir during
     * construction.
     */
    public boolean isOldHfsMappingFormat()
    {
        return isOldHfsMappingFormat;
    }

    public boolean isBackupEnabled()
    {
        return isBackupEnabled;
    }

    /**
     * One-way: nothing in this class sets the flag back to true.
     */
    public void skipBackup()
    {
        this.isBackupEnabled = false;
    }
}
