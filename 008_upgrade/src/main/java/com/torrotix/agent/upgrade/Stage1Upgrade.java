package com.torrotix.agent.upgrade;

import java.io.File;

/**
 * Stage 1 for agent upgrade framework.
 * <p>
 * This class exists to provide a clean boundary between Stage 1 & Stage 2 for
 * the upgrade case (as opposed to the installation case).
 */
public class Stage1Upgrade extends Stage1 {

    /**
     * Main method.
     */
    public static void main(String[] args) {
        int code;

        try {
            // Only the upgrade JAR path is read; a missing argument throws and ends with exit code
            // 1.
            final String upgradeJarPath = args[0];

            // The agent root is the canonical working directory, so the upgrade must be launched
            // from the agent's installation directory.
            File agentRoot = new File(".").getCanonicalFile();
            File upgradeJar = new File(upgradeJarPath).getCanonicalFile();

            Stage1Upgrade upgrade = new Stage1Upgrade(
                agentRoot,
                "agent-upgrade",
                upgradeJar);

            code = upgrade.execute();
        }
        catch (Throwable t) {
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
     */
    public Stage1Upgrade(File agentRoot,
                         String offset,
                         File upgradeJarFile) {

        super(agentRoot, offset, upgradeJarFile);
    }
}
