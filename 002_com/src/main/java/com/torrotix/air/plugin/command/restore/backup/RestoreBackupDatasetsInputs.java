/*
 * Reads the restore step's input properties, trims them, fills in a default temporary prefix and
 * checks that the required values are not empty. getValidatedInputs is the only way to obtain an
 * instance, because the constructor is private.
 */
package com.torrotix.air.plugin.command.restore.backup;

import com.ibm.jzos.ZFile;
import com.torrotix.air.plugin.inputs.InputsValidator;

import java.util.Properties;

/**
 * Holds and validates inputs for the {@link RestoreBackupDatasets} plugin
 */
class RestoreBackupDatasetsInputs {
    /**
     * These are the keys under which each input is looked up in the step's input properties.
     */
    public static final String RESOURCE_ID = "resourceId";
    public static final String COMPONENT_NAME = "componentName";
    public static final String VERSION_NAME = "versionName";
    public static final String DEPLOY_BASE_PATH = "deployBasePath";
    public static final String DATASET_MAPPING = "datasetMapping";
    public static final String ALLOW_CREATE_DATASET = "allowCreateDataset";
    public static final String TEMP_DSN_PREFIX = "tempDsnPrefix";
    public static final String ISPF_GATEWAY_PATH = "ispfGatewayPath";

    private final String resourceId;
    private final String componentName;
    private final String versionName;
    private final String deployBasePath;
    private final String datasetMapping;
    private final boolean isCreateDatasetAllowed;
    private final String tempDsnPrefix;
    private final String ispfGatewayBinariesPath;

    /**
     * Every property except allowCreateDataset must be present, since each value is trimmed
     * directly. allowCreateDataset is true only for the text "true" in any letter case; an absent
     * value or any other text gives false.
     */
    private RestoreBackupDatasetsInputs(Properties inputProperties) {
        datasetMapping = inputProperties.getProperty(DATASET_MAPPING).trim();
        isCreateDatasetAllowed = Boolean.parseBoolean(inputProperties.getProperty(ALLOW_CREATE_DATASET));
        resourceId = inputProperties.getProperty(RESOURCE_ID).trim();
        componentName = inputProperties.getProperty(COMPONENT_NAME).trim();
        versionName = inputProperties.getProperty(VERSION_NAME).trim();
        deployBasePath = inputProperties.getProperty(DEPLOY_BASE_PATH).trim();
        // A blank prefix falls back to ZFile's default high-level qualifier, so temporary dataset
        // names are built from that qualifier instead.
        tempDsnPrefix = inputProperties.getProperty(TEMP_DSN_PREFIX).trim().isEmpty()
                ? ZFile.getDefaultHLQ() : inputProperties.getProperty(TEMP_DSN_PREFIX).trim();
        ispfGatewayBinariesPath = inputProperties.getProperty(ISPF_GATEWAY_PATH).trim();

    }

    /**
     * Constructs and then validates, so callers never receive inputs that skipped validation.
     */
    public static RestoreBackupDatasetsInputs getValidatedInputs(Properties inputProperties) {
        RestoreBackupDatasetsInputs pluginInputs = new RestoreBackupDatasetsInputs(inputProperties);
        pluginInputs.validate();
        return pluginInputs;
    }

    /**
     * Checks the trimmed values, so whitespace-only input is checked as empty. tempDsnPrefix and
     * allowCreateDataset are not checked, because both have fallbacks in the constructor.
     */
    private void validate() {
        InputsValidator.checkIfEmpty(deployBasePath, "Deployment Base Path");
        InputsValidator.checkIfEmpty(versionName, "Version Name");
        InputsValidator.checkIfEmpty(componentName, "Component Name");
        InputsValidator.checkIfEmpty(resourceId, "Resource Id");
        InputsValidator.checkIfEmpty(datasetMapping, "Dataset Mapping");
        InputsValidator.checkIfEmpty(ispfGatewayBinariesPath, "ISPF Gateway Path");
    }

    public String getResourceId() {
        return resourceId;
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

    public String getDatasetMapping() {
        return datasetMapping;
    }

    public boolean isCreateDatasetAllowed() {
        return isCreateDatasetAllowed;
    }

    public String getTempDsnPrefix() {
        return tempDsnPrefix;
    }

    public String getIspfGatewayBinariesPath() {
        return ispfGatewayBinariesPath;
    }
}
