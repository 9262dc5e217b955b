/*
 * Rewrites the properties/version directory under the agent home so it holds at most one tag file:
 * the directory is created if needed, emptied, and then given a file only when both name and text
 * are non-empty. The public constructor takes the home from AGENT_HOME and throws when it is unset
 * or empty.
 */
package com.torrotix.air.agent;

import static java.util.Objects.requireNonNull;

import com.torrotix.air.devilfish.agentcomm.api.IOHelper;
import com.torrotix.commons.util.StringUtil;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class SwidTagUpdater {
    private static final Logger log = Logger.getLogger(SwidTagUpdater.class);

    static final String SWIDTAG_PATH = "properties/version";

    private final IOHelper ioHelper;

    private final File agentHome;

    private static File getAgentHome(IOHelper ioHelper) {
        String agentHomeString = System.getenv("AGENT_HOME");
        if (StringUtil.isEmpty(agentHomeString)) {
            throw new RuntimeException("AGENT_HOME environment variable not set. Cannot retrieve directory");
        }

        return ioHelper.createFile(agentHomeString);
    }

    public SwidTagUpdater() {
        this(
            new IOHelper(),
            getAgentHome(new IOHelper()));
    }

    protected SwidTagUpdater(IOHelper ioHelper, File agentHome) {
        this.ioHelper = requireNonNull(ioHelper);
        this.agentHome = requireNonNull(agentHome);
    }


    public void updateSwidTagFile(String swidTagName, String swidTagText) {
        try {
            File swidTagDir = ioHelper.createFile(agentHome, SWIDTAG_PATH);
            swidTagDir.mkdirs();

            // Emptying first means a call with an empty name or text leaves no tag file at all.
            ioHelper.deleteDirectoryFilesSafely(swidTagDir);

            if (!StringUtil.isEmpty(swidTagName) && !StringUtil.isEmpty(swidTagText)) {
                File swidTagFile = ioHelper.createFile(swidTagDir, swidTagName);

                ioHelper.writeTextFile(swidTagFile, swidTagText);
            }
        }
        catch (IOException e) {
            // IOExceptions are only logged, so callers are not told whether the directory was
            // cleared or written.
            log.error("Failed to update license file: " + e.getMessage(), e);
        }
    }
}
