package com.torrotix.air.plugin.command.helpers;

import com.torrotix.air.plugin.command.utils.FileException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Creates a per-run directory under the working directory that holds ISPZXENV and ISPF.conf. The
 * directory and both files are marked for deletion when the JVM exits.
 */
public class TempIspfFileHelper {

    /**
     * String constants
     */
    private static final String SYSPROC = "sysproc";
    private static final String TEMP_DIRECTORY_PREFIX = "tmp_rexx_plugin_";

    private String tempIspfGatewayDirectory;

    private final String tempDataset;
    private final String userSysprocDatasets;
    private final String dsnPrefix;
    private static final String AGENT_ISPF_CONF_FILE = System.getenv("AGENT_HOME") + "/conf/toolkit/ISPF.conf"; // from /conf/toolkit folder

    private static final String ISPF_CONF_FILE = "ISPF.conf";
    private static final String ISPZXENV = "ISPZXENV";

    /**
     * This class creates the temporary files used by the ISPF gateway.
     *
     * @param tempDataset a temporary dataset to store in the ISPF.conf file
     * @param userSysprocDatasets a list of user sysproc datasets to store in the ISPF.conf file
     * @param dsnPrefix the dataset prefix used in the ISPZXENV program
     */
    public TempIspfFileHelper(String tempDataset, String userSysprocDatasets, String dsnPrefix) {
        this.tempDataset = tempDataset;
        this.userSysprocDatasets = userSysprocDatasets;
        this.dsnPrefix = dsnPrefix;
    }

    /**
     * Sets up the files needed to execute ISPF so as to be able to use IspfGatewayExecutor's ISPF service.
     *
     * @throws IOException if there was a problem creating a temporary directory
     */
    public void setUpIspf() throws IOException {
        // The directory must be set first, because createFile builds its paths from it.
        tempIspfGatewayDirectory = createDirectoryToStoreIspfFiles();
        File ispzxenvFile = createFile(ISPZXENV);
        File ispfConfFile = createFile(ISPF_CONF_FILE);

        // Passing false for ownerOnly grants execute to all users, since ISPZXENV is run as a
        // program.
        setExecutableOnIspzxenvFile(ispzxenvFile);

        populateIspfConfFile(ispfConfFile);
        populateIspzxenvFile(ispzxenvFile);
    }

    /**
     * @return the temporary directory where the ISPF files are stored.
     * @throws IOException if there is a problem creating the path
     */
    private String createDirectoryToStoreIspfFiles() throws IOException {
        // create directory storing gateway files in the current working directory
        String currentWorkingDirPath = new File(".").getCanonicalPath();
        // createTempDirectory appends a random part to the prefix, so concurrent runs in the same
        // working directory get separate directories.
        File tempDirectory = Files.createTempDirectory(Paths.get(currentWorkingDirPath), TEMP_DIRECTORY_PREFIX).toFile();
        // deleteOnExit removes entries in reverse order of registration, so the files registered
        // later go first and the directory is empty by the time it is removed.
        tempDirectory.deleteOnExit();
        return tempDirectory.getCanonicalPath();
    }

    /**
     * Sets the ISPZXENV file in the ISPF gateway directory to executable, and throws a FileException otherwise.
     *
     * @param ispzxenvFile the ISPZXENV file to make executable
     * @throws FileException if the ISPZXENV file cannot be set to be executable.
     */
    private void setExecutableOnIspzxenvFile(File ispzxenvFile) {
        if (!ispzxenvFile.setExecutable(true, false)) {
            throw new FileException("Unable to set executable permissions for ISPZXENV file.");
        }
    }

    /**
     * This method creates a File that will be used for ISPF Gateway purposes.
     * It deletes it on exit.
     * 
     * @param fileName the file to create.
     * @return the ISPF file created.
     * @throws IOException if there is a problem creating a new temporary ISPF file or if the current working directory cannot be found.
     */
    private File createFile(String fileName) throws IOException {
        File file = new File(tempIspfGatewayDirectory + File.separator + fileName);
        // The directory is new, so an existing file here means the name clashed and setup stops.
        if (!file.createNewFile()) {
            throw new FileException("Unable to create " + file.getCanonicalPath() + " file");
        }

        file.deleteOnExit();
        return file;
    }

    /**
     * This method populates the ISPZXENV file with a custom Rexx code.
     * 
     * @param ispzxenvFile the ISPZXENV file to store a Rexx program in.
     * @throws IOException if there is a problem storing the Rexx program in the ISPZXENV file.
     */
    private void populateIspzxenvFile(File ispzxenvFile) throws IOException {
        String ispzxenvRexx = RexxCodeSnippets.getCustomIspzxenvRexx(tempIspfGatewayDirectory, dsnPrefix);
        try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(ispzxenvFile));) {
            bufferedWriter.write(ispzxenvRexx);
            bufferedWriter.flush();
        }
    }

    /**
     * Gets the ISPF.conf from the agent config folder in /conf/toolkit to first populate that,
     * and then adds the temporary PDS to the sysproc property to populate that path as well.
     * 
     * @param ispfConfFile the ISPF.conf stored in a temp directory
     * @throws IOException if there is a problem reading this file
     */
    private void populateIspfConfFile(File ispfConfFile) throws IOException {
        // The agent's ISPF.conf must exist; if it is missing, the IOException fails the whole run.
        Properties ispfConfProperties = getAgentIspfConfFileProperties(); // gets the agent file in /conf/toolkit

        // Do not erase the current sysproc properties
        String updatedSysproc = getUpdatedSysproc(ispfConfProperties.getProperty(SYSPROC));
        ispfConfProperties.put(SYSPROC, updatedSysproc);

        // Properties.store rewrites the content, so comments and key order from the agent file are
        // not kept, and values are escaped as properties syntax.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(ispfConfFile))) {
            ispfConfProperties.store(writer, "Dynamic ISPF file for this plugin execution");
            writer.flush();
        }
    }

    /**
     * Gets the updated sysproc to store in the gateway's ISPF.conf file.
     * This puts the temporary dataset in front of the original sysproc (if it is not empty) and then appends any user-supplied sysproc
     * dataset in the plugin props.
     * 
     * @param agentIspfConfSysproc the original sysproc setting.
     * @return the updated sysproc with the temporary dataset and any user-supplied datasets.
     */
    private String getUpdatedSysproc(String agentIspfConfSysproc) {
        String updatedSysproc;
        // Example: temp PDS X, agent sysproc A.B and user datasets C.D give X,A.B,C.D; with an
        // empty agent value it is X,C.D. The temp PDS comes first, so its members win over
        // same-named members elsewhere.
        if (agentIspfConfSysproc == null || agentIspfConfSysproc.isEmpty())
            updatedSysproc = tempDataset;
        else
            updatedSysproc = tempDataset + "," + agentIspfConfSysproc;

        if (!userSysprocDatasets.isEmpty())
            updatedSysproc += "," + userSysprocDatasets;
        return updatedSysproc;
    }

    /**
     * Gets the properties of the ISPF.conf file located in the Agent conf/toolkit directory.
     *
     * @return the properties within the ISPF.conf file located in the agent's conf/toolkit directory.
     * @throws IOException if there is a problem parsing the file
     */
    private static Properties getAgentIspfConfFileProperties() throws IOException {
        File agentIspfConfFile = new File(AGENT_ISPF_CONF_FILE);

        Properties ispfConfProperties = new Properties();
        try (BufferedReader reader = new BufferedReader(new FileReader(agentIspfConfFile));) {
            ispfConfProperties.load(reader);
        }
        return ispfConfProperties;
    }

    /**
     * @return the temporary ISPF directory where ISPF files are found
     */
    public String getTemporaryIspfDirectory(){
        return tempIspfGatewayDirectory;
    }
}
