/*
 * Turns a Properties object of rollback inputs into typed values: the constructor reads every key
 * once, trims each string, parses each flag as a boolean and passes the hfsTargetDir value through
 * HfsMappingHelper. Callers then run validateInputs to reject empty required values and an unknown
 * version type, and read the results through the getters.
 */
package com.torrotix.air.plugin.inputs;

import java.util.Properties;

public class RollbackPackageInputs {

    /**
     * Keys looked up in the Properties passed to the constructor. The constructor calls trim on
     * each value, so every key must be present: for a missing key, getProperty returns null and
     * trim throws NullPointerException.
     */
    public static final String RESOURCE_ID = "resourceId";
    public static final String ENVIRONMENT_ID = "environmentId";
    public static final String VERSION_ID = "versionId";
    public static final String COMPONENT_ID = "componentId";
    public static final String COMPONENT_NAME = "componentName";
    public static final String VERSION_NAME = "versionName";
    public static final String VERSION_TYPE = "versionType";
    public static final String DEPLOY_BASE_PATH = "deployBasePath";
    public static final String TEMP_DSN_PREFIX = "tempDsnPrefix";
    public static final String PREVENT_RISKY_ROLLBACK = "preventRiskyRollback";
    public static final String DRY_RUN_FOR_RISKY = "dryRunForRisky";
    public static final String PRINT_LOGS = "printLogs";
    public static final String CHECK_ACCESS = "checkAccess";
    public static final String DEL_BACK_UP_FILES = "delBackUpFiles";
    public static final String HFS_TARGET_DIR = "hfsTargetDir";

    private final String resourceId;
    private final String environmentId;
    private final String versionId;
    private final String componentId;
    private final String componentName;
    private final String versionName;
    private final String versionType;
    private final String deployBasePath;
    private final String tempDsnPrefix;
    /**
     * Each flag is true only when the trimmed property text is "true" in any letter case. Values
     * such as "yes", "1" or a blank all give false.
     */
    private final boolean isPreventRiskyRollbackEnabled;
    private final boolean isPrintLogsEnabled;
    private final boolean isDryRunEnabled;
    private final boolean isCheckAccessEnabled;
    private final boolean isDeleteBackupFilesEnabled;
    /**
     * Holds the result of HfsMappingHelper.determineMapping for the trimmed hfsTargetDir value,
     * not the raw directory.
     */
    private final String hfsMapping;

    /**
     * All fields are final and set here, so later changes to the Properties object don't reach
     * this instance. No validation happens until validateInputs is called.
     */
    public RollbackPackageInputs(Properties inputProperties) {
        this.resourceId = inputProperties.getProperty(RESOURCE_ID).trim();
        this.environmentId = inputProperties.getProperty(ENVIRONMENT_ID).trim();
        this.versionId = inputProperties.getProperty(VERSION_ID).trim();
        this.componentId = inputProperties.getProperty(COMPONENT_ID).trim();
        this.componentName = inputProperties.getProperty(COMPONENT_NAME).trim();
        this.versionName = inputProperties.getProperty(VERSION_NAME).trim();
        this.versionType = inputProperties.getProperty(VERSION_TYPE).trim();
        this.deployBasePath = inputProperties.getProperty(DEPLOY_BASE_PATH).trim();
        this.tempDsnPrefix = inputProperties.getProperty(TEMP_DSN_PREFIX).trim();
        this.hfsMapping = HfsMappingHelper.determineMapping(inputProperties.getProperty(HFS_TARGET_DIR).trim());
        this.isPreventRiskyRollbackEnabled = Boolean.parseBoolean(inputProperties.getProperty(PREVENT_RISKY_ROLLBACK).trim());
        this.isDryRunEnabled = Boolean.parseBoolean(inputProperties.getProperty(DRY_RUN_FOR_RISKY).trim());
        this.isPrintLogsEnabled = Boolean.parseBoolean(inputProperties.getProperty(PRINT_LOGS).trim());
        this.isCheckAccessEnabled = Boolean.parseBoolean(inputProperties.getProperty(CHECK_ACCESS).trim());
        this.isDeleteBackupFilesEnabled = Boolean.parseBoolean(inputProperties.getProperty(DEL_BACK_UP_FILES).trim());
    }

    /**
     * Checks only the required values named in the messages; tempDsnPrefix and hfsTargetDir are
     * not checked. The version type must then be FULL or INCREMENTAL, or VersionTypeValidator
     * throws.
     */
    public void validateInputs() {
        InputsValidator.checkIfEmpty(resourceId, "Resource Id");
        InputsValidator.checkIfEmpty(environmentId, "Environment Id");
        InputsValidator.checkIfEmpty(versionId, "Version Id");
        InputsValidator.checkIfEmpty(componentId, "Component Id");
        InputsValidator.checkIfEmpty(componentName, "Component Name");
        InputsValidator.checkIfEmpty(versionName, "Version Name");
        InputsValidator.checkIfEmpty(versionType, "Version Type");
        new VersionTypeValidator(versionType).validate();
        InputsValidator.checkIfEmpty(deployBasePath, "Deployment Base Path");
    }

    /**
     * Case-insensitive, so "full" or "Full" also count. Any other value, including INCREMENTAL,
     * gives false.
     */
    public boolean isVersionTypeFull() {
        return "FULL".equalsIgnoreCase(versionType);
    }

    public String getResourceId() {
        return resourceId;
    }

    public String getEnvironmentId() {
        return environmentId;
    }

    public String getVersionId() {
        return versionId;
    }

    public String getComponentId() {
        return componentId;
    }

    public String getComponentName() {
        return componentName;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getDeployBasePath() {
        return deployBasePath;
    }

    public String getTempDsnPrefix() {
        return tempDsnPrefix;
    }

    public boolean isPreventRiskyRollbackEnabled() {
        return isPreventRiskyRollbackEnabled;
    }

    public boolean isPrintLogsEnabled() {
        return isPrintLogsEnabled;
    }

    public boolean isDryRunEnabled() {
        return isDryRunEnabled;
    }

    public boolean isCheckAccessEnabled() {
        return isCheckAccessEnabled;
    }

    public boolean isDeleteBackupFilesEnabled() {
        return isDeleteBackupFilesEnabled;
    }
    
    public String getHfsMapping() {
        return hfsMapping;
    }
}
