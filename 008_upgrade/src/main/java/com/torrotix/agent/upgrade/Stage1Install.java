package com.torrotix.agent.upgrade;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

/**
 * Stage 1 for agent installer framework.
 * <p>
 * This class exists to provide a clean boundary between Stage 1 & Stage 2 for
 * the installation case (as opposed to the upgrade case).  It also modifies
 * the agent.upgrade.properties and install.properties files included in the
 * agent upgrade bits on the way through in order to accommodate the framework.
 */
public class Stage1Install extends Stage1 {

    private final File installPropsFile;

    /**
     * Main method.
     */
    public static void main(String[] args) {
        int code;

        try {
            // Expects the upgrade JAR path, then the install properties path; a missing argument
            // throws and ends with exit code 1.
            final String upgradeJarPath = args[0];
            final String installPropsFilePath = args[1];

            // The agent root is the canonical working directory, so the launcher must start from
            // there.
            File agentRoot = new File(".").getCanonicalFile();
            File upgradeJar = new File(upgradeJarPath).getCanonicalFile();
            File installPropsFile = new File(
                installPropsFilePath).getCanonicalFile();

            Stage1Install upgrade = new Stage1Install(
                agentRoot,
                "agent-upgrade",
                upgradeJar,
                installPropsFile);

            code = upgrade.execute();
        }
        catch (Throwable t) {
            // Any Throwable, Errors included, is printed and mapped to exit code 1; System.exit
            // passes the code to the launching process.
            t.printStackTrace();
            code = 1;
        }

        System.exit(code);
    }

    /**
     * Constructor.
     * @param   agentRoot           The agent's installation directory.
     * @param   offset              The offset of the upgrade component in the
     *                              upgrade ZIP.
     * @param   upgradeJarFile      The JAR file that was launched to kick off
     *                              the upgrade.
     * @param   installPropsFile    The file containing the pre-configured
     *                              installation properties.
     */
    public Stage1Install(File agentRoot,
                         String offset,
                         File upgradeJarFile,
                         File installPropsFile) {

        super(agentRoot, offset, upgradeJarFile);
        this.installPropsFile = installPropsFile;
    }

    /**
     * Unpacks the agent upgrade component from the JAR file to the specified
     * destination.
     *
     * This method loads the pre-configured installation properties, sets
     * the install target and agent directory in agent.upgrade.properties and
     * copies the installation properties into the install.properties file
     * included in the upgrade bits.
     *
     * @param   unpackDir       Location to unpack the upgrade to.  This must
     *                          not be null.
     * @param   offset          The relative location of the agent upgrade
     *                          component in the upgrade JAR.  This must not
     *                          be null.
     */
    @Override
    protected void unpack(File unpackDir, String offset)
            throws IOException {

        // The JAR is unpacked first so the properties files edited below already exist.
        super.unpack(unpackDir, offset);

        Properties installProps = new Properties();
        readPropertiesFromFile(installProps, installPropsFile);

        final File agentUpgradePropsFile = new File(unpackDir,
                                                    "agent.upgrade.properties");
        // install.agent.dir must be present in the pre-configured properties, as
        // Properties.setProperty rejects a null value.
        updateAgentUpgradePropertiesFile(agentUpgradePropsFile,
                                         installProps.getProperty("install.agent.dir"));

        final File targetPropsFile = new File(unpackDir, "install.properties");
        updateInstallPropertiesFile(targetPropsFile, installProps);
    }

    /**
     * Modifies the agent upgrade properties file (a.k.a the build properties
     * file) with settings for installation.
     *
     * These settings override and pass in additional data for the installation
     * case.
     *
     * @param    file    Destination file.
     * @param    installDir the installation path of the agent, from the
     * install.properties file
     *
     * @throws    IOException
     */
    protected void updateAgentUpgradePropertiesFile(File file, String installDir)
            throws IOException {

        Properties props = new Properties();
        // agent.upgrade.properties must be among the unpacked files; reading a missing file
        // throws.
        readPropertiesFromFile(props, file);

        // Stage 2 runs this value as the Ant target and turns every "upgrade."-prefixed key into a
        // -D parameter without the prefix, here -Dinstall.agent.dir.
        props.setProperty("target", "install-non-interactive");
        props.setProperty("upgrade.install.agent.dir", installDir);

        writePropertiesToFile(props, file);
    }

    /**
     * Modifies the installation properties file with additional information
     * passed to the JAR and includes the merged properties file in the
     * upgrade bundle.
     * @param   file            Destination file.  This must not be null.
     * @param   sourceProps     Additional properties to include in the
     *                          properties file from JAR parameters.  Must not
     *                          be null.
     */
    protected void updateInstallPropertiesFile(
            File file,
            Properties sourceProps) throws IOException {

        Properties targetProps = new Properties();

        if (file.exists()) {
            // The unpacked file is loaded into targetProps first, so for a key present in both,
            // the pre-configured value copied below replaces the file's one.
            readPropertiesFromFile(targetProps, file);
        }
        else {
            file.getParentFile().mkdirs();
        }

        // Loading from a file yields only String keys and values, so these casts hold.
        for (Map.Entry<Object, Object> entry : sourceProps.entrySet()) {
            targetProps.setProperty(
                (String)entry.getKey(),
                (String)entry.getValue());
        }

        // store rewrites the whole file with a date comment line; earlier comments and key order
        // are not kept.
        writePropertiesToFile(targetProps, file);
    }

    /**
     * Reads Properties data from the given file.
     * @param   props   The Properties instance to read into.
     * @param   file    The file to read the data from.
     */
    protected void readPropertiesFromFile(
            Properties props,
            File file) throws IOException {

        FileInputStream input = new FileInputStream(file);

        try {
            props.load(input);
        }
        finally {
            input.close();
        }
    }

    /**
     * Writes Properties data to the given file.
     * @param   props   The Properties instance to write to the file.
     * @param   file    The file to write the data to.
     */
    protected void writePropertiesToFile(
            Properties props,
            File file) throws IOException {

        FileOutputStream output = new FileOutputStream(file);

        try {
            props.store(output, null);
        }
        finally {
            output.close();
        }
    }
}
