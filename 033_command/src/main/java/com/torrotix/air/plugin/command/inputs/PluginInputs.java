/*
 * Reads plugin settings from a Properties object, normalizes them and checks them before any other
 * code gets them. getValidatedInputs is the only way in: the private constructor reads, trims and
 * uppercases the values into final fields, then validateInputs rejects bad input by throwing
 * runtime exceptions. A DATASET source is stored as a quoted, fully qualified dataset name, and
 * that same quoted form is what the existence check tests.
 */
package com.torrotix.air.plugin.command.inputs;

import com.ibm.jzos.ZFile;
import com.ibm.jzos.ZFileException;
import com.torrotix.air.plugin.command.utils.DatasetException;
import com.torrotix.air.plugin.command.utils.InvalidInputException;
import com.torrotix.air.plugin.command.utils.MissingInputException;

import java.util.Properties;

public class PluginInputs {

    public static final String SOURCE_TYPE = "sourceType";
    public static final String SOURCE_VALUE = "sourceValue";
    public static final String SYSPROC_DATASETS = "sysprocDatasets";
    public static final String ARGUMENTS = "rexxArguments";
    public static final String TEMP_DSN_PREFIX = "tempDsnPrefix";
    public static final String ISPF_GATEWAY_PATH = "ispfGatewayPath";
    public static final String PRINT_DEBUG_LOGS = "printDebugLogs";

    private static final String DATASET = "DATASET";
    private static final String SINGLE_QUOTE = "'";
    private static final String DOUBLE_QUOTE = "\"";

    private static final int MAX_LENGTH_FOR_DSN_PREFIX = 17;

    private final String sourceType;
    private final String sourceValue;
    private final String sysprocDatasets;
    private final String rexxArguments;
    private final String dsnPrefix;
    private final String ispfGatewayPath;
    private final boolean isDebugEnabled;

    /**
     * Validation runs after every field is set, so the checks see trimmed, uppercased values and
     * any defaulted prefix.
     */
    public static PluginInputs getValidatedInputs(Properties inputProperties) throws ZFileException {
        PluginInputs pluginInputs = new PluginInputs(inputProperties);

        pluginInputs.validateInputs();
        return pluginInputs;
    }

    private PluginInputs(Properties inputProperties) {
        // sourceType must be assigned first, because isSourceTypeDataset reads it on the next
        // line.
        this.sourceType = inputProperties.getProperty(SOURCE_TYPE);
        this.sourceValue = isSourceTypeDataset() ? getFullyQualifiedSourceDataset(
            inputProperties.getProperty(SOURCE_VALUE).trim().toUpperCase()) : inputProperties.getProperty(SOURCE_VALUE);
        // Each key read with trim must be present, since getProperty returns null for a missing
        // key.
        this.sysprocDatasets = inputProperties.getProperty(SYSPROC_DATASETS).trim().toUpperCase();
        this.rexxArguments = inputProperties.getProperty(ARGUMENTS).trim();
        String inputDsnPrefix = inputProperties.getProperty(TEMP_DSN_PREFIX).trim();
        // A blank prefix falls back to ZFile's default high-level qualifier; only a supplied
        // prefix is uppercased.
        this.dsnPrefix = inputDsnPrefix.isEmpty() ? ZFile.getDefaultHLQ() : inputDsnPrefix.toUpperCase();
        this.ispfGatewayPath = inputProperties.getProperty(ISPF_GATEWAY_PATH).trim();
        // parseBoolean yields true only for "true" in any case; a missing key or other text yields
        // false.
        this.isDebugEnabled = Boolean.parseBoolean(inputProperties.getProperty(PRINT_DEBUG_LOGS));
    }

    /**
     * Get the fully qualified source dataset name for input fields.
     *
     * @param sourceValue
     *            The dataset name
     * @return The fully qualified dataset name.
     */
    private String getFullyQualifiedSourceDataset(String sourceValue) {
        // A name already starting with a single quote is kept as given; otherwise it becomes a
        // quote, then ZFile.getFullyQualifiedDSN(value, false), then another quote.
        return sourceValue.startsWith(SINGLE_QUOTE) ?
            sourceValue :
            SINGLE_QUOTE + ZFile.getFullyQualifiedDSN(sourceValue, false) + SINGLE_QUOTE;
    }

    /**
     * Checks run in a fixed order, and the first failure throws, so later checks are skipped.
     */
    private void validateInputs() throws ZFileException {
        if (sourceValue.isEmpty()) {
            throw new MissingInputException(" [Error] Source value is mandatory.");
        }
        if (ispfGatewayPath.isEmpty()) {
            throw new MissingInputException(" [Error] ISPF Gateway path is mandatory.");
        }
        if (isSourceTypeDataset()) {
            checkIfDatasetExist();
        }
        if (!rexxArguments.isEmpty()) {
            validateArguments();
        }
        // The limit also applies to the default qualifier; an 18-character prefix is rejected and
        // a 17-character one passes.
        if (dsnPrefix.length() > MAX_LENGTH_FOR_DSN_PREFIX) {
            throw new InvalidInputException(" [Error] DSN Prefix '" + dsnPrefix + "' is more than "
                + MAX_LENGTH_FOR_DSN_PREFIX + " characters.");
        }
    }

    private void validateArguments() {
        // Exactly 248 characters is allowed; 249 throws.
        if (rexxArguments.length() > 248) {
            throw new InvalidInputException("Arguments cannot be longer than 248 characters, but received "
                + rexxArguments.length());
        }
        // A single quote or double quote anywhere in the arguments is rejected.
        if (rexxArguments.contains(SINGLE_QUOTE) || rexxArguments.contains(DOUBLE_QUOTE)) {
            throw new InvalidInputException("Arguments cannot contain quotes in them");
        }
    }

    private void checkIfDatasetExist() throws ZFileException {
        // sourceValue here is the quoted, fully qualified name built in the constructor.
        if (!ZFile.dsExists(sourceValue)) {
            throw new DatasetException(" [Error] " + sourceValue + " doesn't exists.");
        }
    }

    public String getSourceType() {
        return this.sourceType;
    }

    public String getSourceValue() {
        return this.sourceValue;
    }

    public String getSysprocDatasets() {
        return this.sysprocDatasets;
    }

    public String getRexxArguments() {
        return this.rexxArguments;
    }

    public String getDsnPrefix() {
        return this.dsnPrefix;
    }

    public String getIspfGatewayPath() {
        return this.ispfGatewayPath;
    }

    private boolean isSourceTypeDataset() {
        // The match is exact and case-sensitive, so "dataset" counts as a non-dataset source.
        return sourceType.equals(DATASET);
    }

    public boolean isDebugEnabled() {
        return this.isDebugEnabled;
    }
}
