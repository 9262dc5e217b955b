package com.torrotix.air.plugin.command.helpers;

import com.ibm.jzos.RcException;
import com.ibm.jzos.RecordWriter;
import com.ibm.jzos.ZFile;
import com.ibm.jzos.ZFileException;
import com.ibm.jzos.ZUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

/**
 * Each instance owns two catalogued datasets that share one unique suffix: a PDS for helper and
 * driver members, and a properties dataset. Callers must call deleteTemporaryDatasets once they
 * are done.
 */
public class TempDatasetHelper {

    /**
     * Member names
     */
    public final static String SETPROP = "SETPROP";
    public final static String GETDLMTR = "GETDLMTR";
    public final static String INPUT = "INPUT";

    /**
     * RECFM VB records carry a 4-byte length prefix, so each line of code can hold up to 256 data
     * bytes.
     */
    private static final int LRECL = 260;
    private static final String DRIVER = "BUZDRVR";
    private static final String SOURCE_TYPE_INLINE = "INLINE";
    private static final int BLK_SIZE = 28084;
    private static final String TIMESTAMP_FORMAT = "HHmmss.SSS";

    private static final String MID_QUALIFIER = ".BUZREXX";
    private static final String PROP_LLQ = ".PROP";

    private final String sourceType;
    private final String sourceValue;
    private final String rexxArguments;
    private final String tempPDS;
    private final String outputPropertiesDataset;

    /**
     * This utility class takes in source code for Rexx codes and IPSF options, and creates a series of temporary datasets that the other helper classes can use.
     * They are for storing Rexx codes to be used by the plugin.
     * 
     * @param dsnPrefix the dataset prefix to use for creating temporary datasets
     * @param sourceType the source of the source code, also determined by whether or not the user has provided INLINE source code
     * @param sourceValue the source value, either a Rexx dataset to use or actual Rexx code to run
     * @param rexxArguments the arguments to be passed to the rexxProgram
     * @throws NoSuchAlgorithmException if there is a problem generating a unique temporary dataset name
     */
    public TempDatasetHelper(String dsnPrefix, String sourceType, String sourceValue, String rexxArguments) throws NoSuchAlgorithmException {
        this.sourceType = sourceType;
        this.sourceValue = sourceValue;
        this.rexxArguments = rexxArguments;

        // The same suffix goes into both names. At 14:03:07.125 with random 42 this gives
        // PFX.BUZREXX.T140307.M125R42 and PFX.T140307.M125R42.PROP.
        String uniqueLowLevelQualifiers = generateUniqueLowLevelQualifiers();
        tempPDS = dsnPrefix + MID_QUALIFIER + uniqueLowLevelQualifiers;
        outputPropertiesDataset = dsnPrefix + uniqueLowLevelQualifiers + PROP_LLQ;
    }

    /**
     * Set up the datasets by creating them and then populating them with Rexx code if necessary
     *
     * @throws IOException if there is a problem storing the code into the catalog
     */
    public void setupDatasets() throws IOException {
        // The datasets must exist before members can be written to the PDS.
        createTemporaryDatasets();
        populateRexxCodeSnippets();
    }

    /**
     * Deletes the datasets created to store the Rexx code temporarily, and also deletes the dataset to store the output properties temporarily.
     *
     * @throws ZFileException if there an error deleting the Datasets in the catalog.
     */
    public void deleteTemporaryDatasets() throws ZFileException {
        // If the first delete throws, the second dataset is not removed.
        deleteDataset(tempPDS);
        deleteDataset(outputPropertiesDataset);
    }

    /**
     * This creates the datasets in the catalog for storing the helper programs, and storing output properties.
     */
    private void createTemporaryDatasets() {
        createEmptyPDSForHelperPrograms();
        createDatasetToStoreOutputProperties();
    }

    /**
     * Populates the dynamic datasets with the code snippets, for use by the plugin steps.
     *
     * @throws IOException if there is an error storing the code snippets into the temporary datasets in the catalog
     */
    private void populateRexxCodeSnippets() throws IOException {
        // SETPROP and GETDLMTR sit in the PDS that heads the SYSPROC concatenation, so user code
        // can call them by member name.
        copyCodeToPDSMember(SETPROP, RexxCodeSnippets.getSetPropertyProgram(outputPropertiesDataset));
        copyCodeToPDSMember(GETDLMTR, RexxCodeSnippets.getDelimiterProgram());

        // Only inline code gets an INPUT member. Otherwise sourceValue names an existing program.
        if (sourceType.equals(SOURCE_TYPE_INLINE)) {
            copyCodeToPDSMember(INPUT, sourceValue);
        }
        String singleQuotedRexxDataset = getSingleQuotedRexxDataset();
        copyCodeToPDSMember(DRIVER, RexxCodeSnippets.getDriverRexxProgram(singleQuotedRexxDataset, rexxArguments));
    }

    /**
     * Gets the single quoted rexx dataset, for use when {@code EXEC} was invoked.
     * If the rexx code is Inline, the rexx dataset is constructed using the temporary PDS and the {@code INPUT} member.
     *
     * @return the Rexx program to run with the single quotes.
     */
    private String getSingleQuotedRexxDataset() {
        // A non-inline value is passed to EXEC exactly as given, so any quoting it needs must
        // already be in the input.
        if (sourceType.equals(SOURCE_TYPE_INLINE))
            return "\'" + tempPDS + "(" + INPUT + ")" + "\'";
        else
            return sourceValue;
    }

    /**
     * Generates two unique level qualifiers for use in dynamically generated datasets so as to not have a name collision
     *
     * @return the two unique level qualifiers that are prepended with a '.' for use with dynamically generated datasets.
     * @throws NoSuchAlgorithmException if there is a problem getting a strong secure random instance
     */
    private String generateUniqueLowLevelQualifiers() throws NoSuchAlgorithmException {
        Random secureRandomGenerator = SecureRandom.getInstanceStrong();
        // The random part keeps names apart when two runs start within the same millisecond.
        int randomNumber = secureRandomGenerator.nextInt(1000); // 0 <= n < 1000
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(TIMESTAMP_FORMAT);
        String timeStamp = simpleDateFormat.format(new Date());
        // Each qualifier must start with a letter and stay within 8 characters. T140307 is 7 and
        // M125R999 is at most 8; substring(7) skips the '.' at index 6 of "140307.125".
        return ".T" + timeStamp.substring(0, 6) + ".M" + timeStamp.substring(7) + 'R' + randomNumber;
    }

    /**
     * Create an empty PDS from which to create the helper Rexx Programs for, with a block size of 28084 and lrecl of 260 in RECFM = VB.
     */
    private void createEmptyPDSForHelperPrograms() {
        // The DD name is used only for this allocation and freed right after, leaving the dataset
        // catalogued but unallocated.
        String ddn = ZFile.allocDummyDDName();
        // 5 cylinders of primary space and secondary space
        // Create the data set
        String command = new StringBuilder()
                .append("alloc fi(").append(ddn).append(") da(").append(tempPDS).append(") recfm(v,b) space(5,5) cyl dir(1) lrecl(").append(LRECL)
                .append(") blksize(").append(BLK_SIZE).append(") reuse new catalog msg(wtp)")
                .toString();
        allocateDataset(command);
        ZFile.bpxwdyn("free fi(" + ddn + ") msg(wtp)");
    }

    /**
     * Creates a dataset with a 1000 character lrecl and 27000 block size to be used for storing temporary output properties that will be then recorded by the plugin. This
     * uses FB to store each characters, specifically for the 1000 character lrecl.
     */
    private void createDatasetToStoreOutputProperties() {
        String ddn = ZFile.allocDummyDDName();
        // 27000 / 1000 gives 27 fixed records per block. Each SETPROP line is padded to 1000
        // bytes, and properties load trims the trailing blanks from values.
        String command = new StringBuilder().append("alloc fi(").append(ddn).append(") da(").append(outputPropertiesDataset)
                .append(") recfm(f,b) space(5,5) cyl lrecl(").append(1000)
                .append(") blksize(").append(27000).append(") reuse new catalog msg(wtp)")
                .toString();
        allocateDataset(command);
        ZFile.bpxwdyn("free fi(" + ddn + ") msg(wtp)");
    }

    /**
     * Allocates a dataset in the catalog based on a built allocate command
     *
     * @param allocateCommand the dynamic file allocate command
     * @throws RcException if there was a problem allocating the dynamic file from this command
     */
    private void allocateDataset(String allocateCommand) throws RcException {
        try {
            ZFile.bpxwdyn(allocateCommand);
        } catch (RcException exception) {
            // The failing command is printed before rethrowing, because the caller reports only
            // the exception message.
            System.out.println("Allocate Command: " + allocateCommand);
            throw exception;
        }
    }

    /**
     * This copies code to a PDS member given Rexx statements inline. These Rexx statements are treated as input. The method will automatically store the code in
     * the member that is passed in for this dynamic PDS.
     * 
     * @param memberName the member to store the Rexx code into.
     * @param rexxStatements the Rexx statements to store
     * @throws IOException if there was a problem storing the code snippets
     */
    private void copyCodeToPDSMember(String memberName, String rexxStatements) throws IOException {
        RecordWriter writer = RecordWriter.newWriter(ZFile.getSlashSlashQuotedDSN(tempPDS + "(" + memberName + ")", true), 4);
        try (BufferedReader reader = new BufferedReader(new StringReader(rexxStatements))) {
            // 1 record = 1 line
            String line;
            // Each line of text becomes one record; the line separators themselves are not
            // written.
            while ((line = reader.readLine()) != null) {
                // The text is encoded in the platform default encoding so the Rexx interpreter
                // reads the members as text.
                byte[] outputRecord = line.getBytes(ZUtil.getDefaultPlatformEncoding());
                writer.write(outputRecord, 0, outputRecord.length);
            }
        } finally {
            writer.flush();
            writer.close();
        }
    }

    /**
     * @return the dataset that holds the output properties to be parsed and stored by the plugin.
     */
    public String getOutputPropertiesDataset() {
        return outputPropertiesDataset;
    }

    /**
     * @return the dataset that holds the driver Rexx for this dynamicly-generated PDS.
     */
    public String getDriverProgramDataset() {
        return getTempPDS() + "(" + DRIVER + ")";
    }

    /**
     * @return the dataset that holds all of the in-line Rexx programs used by the plugin.
     */
    public String getTempPDS() {
        return tempPDS;
    }

    /**
     * Deletes the Dataset referenced by this name by checking its existence and then removing it.
     *
     * @param dataset the dataset to remove.
     * @throws ZFileException if there is a problem while removing the dataset.
     */
    private void deleteDataset(String dataset) throws ZFileException {
        // Checking existence first lets cleanup run after a partial setup without failing on a
        // dataset that was never created.
        if (ZFile.exists(ZFile.getSlashSlashQuotedDSN(dataset, true)))
            ZFile.remove(ZFile.getSlashSlashQuotedDSN(dataset, true));
    }

}
