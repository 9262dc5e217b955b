package com.ibm.urbancode.zos.helpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.FileUtils;

/**
 * File helpers of the version steps. The checks are those of the deploy engine's
 * {@link com.ibm.urbancode.zos.common.util.FileHelper}; cleaning here empties a directory but keeps it, because
 * the steps clean their own working directory.
 */
public final class FileHelper {

    private FileHelper() {
    }

    public static boolean isFileExist(String filePath) {
        return com.ibm.urbancode.zos.common.util.FileHelper.isFileExist(filePath);
    }

    public static boolean isDirectoryExist(String directoryPath) {
        return com.ibm.urbancode.zos.common.util.FileHelper.isDirectoryExist(directoryPath);
    }

    /**
     * Deletes everything inside the directory; the directory itself stays.
     */
    public static void cleanDirectory(String directoryPath) throws IOException {
        FileUtils.cleanDirectory(new File(directoryPath));
    }

    /**
     * Creates the directory and its missing parents; an existing directory is kept.
     */
    public static void createDir(String directoryPath) throws IOException {
        Files.createDirectories(Paths.get(directoryPath));
    }

    /**
     * Moves the file to the new path, replacing a file already there.
     */
    public static void renameFile(String sourcePath, String targetPath) throws IOException {
        Files.move(Paths.get(sourcePath), Paths.get(targetPath), StandardCopyOption.REPLACE_EXISTING);
    }
}
