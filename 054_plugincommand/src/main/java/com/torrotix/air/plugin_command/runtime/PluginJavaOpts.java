package com.torrotix.air.plugin_command.runtime;

import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * The JAVA_OPTS given to plugin steps, read from the agent's plugin Java options file each time
 * a step starts: one or more options per line, blank lines and lines starting with '#' skipped.
 */
public class PluginJavaOpts {

    private static final Logger logger = Logger.getLogger(PluginJavaOpts.class);

    private final File file;

    public PluginJavaOpts(File file) {
        this.file = file;
    }

    /**
     * @return the options joined by spaces, or null when the file does not exist or cannot be
     * read (steps then get no JAVA_OPTS)
     */
    public String getJavaOpts() {
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            StringBuilder result = new StringBuilder();
            for (String line : new String(IO.readFile(file), IO.utf8()).split("\\r?\\n")) {
                line = line.trim();
                if (line.length() > 0 && !line.startsWith("#")) {
                    if (result.length() > 0) {
                        result.append(' ');
                    }
                    result.append(line);
                }
            }
            return result.toString();
        }
        catch (IOException e) {
            logger.error("Could not read plugin Java options from " + file, e);
            return null;
        }
    }
}
