/*
 * Unpacks a tar archive into a freshly prepared directory using Ant's Untar task.
 */
package com.torrotix.air.plugin.command.version.common;

import com.ibm.urbancode.zos.common.util.FileHelper;

import java.io.File;
import java.io.IOException;

import org.apache.tools.ant.taskdefs.Untar;

public class AntHelper {

    private static final String UTF_8 = "UTF-8";

    private AntHelper() {

    }

    public static void untar(String dir, String zipFilePath) throws IOException {
        FileHelper.cleanDirectory(dir);
        File destinationDir = new File(dir);
        // mkdirs returns false both when creation fails and when the directory already exists, so
        // the untar runs only if this call creates the directory.
        boolean dirCreated = destinationDir.mkdirs();
        if (!dirCreated) {
            throw new RuntimeException("Failed to create directory for untar operation " + dir);
        }
        Untar untar = new Untar();
        untar.setDest(destinationDir);
        untar.setSrc(new File(zipFilePath));
        // Entries are written over any existing files, and their names are read as UTF-8.
        untar.setOverwrite(true);
        untar.setEncoding(UTF_8);
        untar.execute();
    }
}
