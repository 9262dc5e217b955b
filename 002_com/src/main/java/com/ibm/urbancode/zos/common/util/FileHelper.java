/*
 * Static file-system helpers for existence checks, recursive cleanup, sizes in bytes and tracks,
 * copying, encoding-aware reads and writes, directory creation and file deletion. Track counts
 * come from summed byte sizes rounded up, with a minimum of one track. IOExceptions from size
 * lookups are rethrown unchecked, while failed creation or deletion raises
 * IllegalArgumentException.
 */
package com.ibm.urbancode.zos.common.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

public final class FileHelper {

    private static final int BYTES_PER_TRACK = 56664;
    private static final int ONE_TRACK = 1;
    private static final String ENCODING_IBM1047 = "IBM-1047";
    public static final String LINE_BREAK = System.lineSeparator();

    private FileHelper() { }


    public static boolean isFileNotExist(String filePath) {
        return !isFileExist(filePath);
    }

    public static boolean isFileExist(String filePath) {
        return new File(filePath).isFile();
    }

    /**
     * Walks the tree including its root and sorts paths in reverse, so each child comes before its
     * parent and every directory is already empty when its turn comes; the root itself is removed
     * too. A missing path or a regular file is left alone.
     */
    public static void cleanDirectory(String directoryPath) throws IOException {
        if (new File(directoryPath).isDirectory()) {
            try (Stream<Path> pathStream = Files.walk(Paths.get(directoryPath))) {
                pathStream
                        .map(Path::toFile)
                        .sorted(Comparator.reverseOrder())
                        .forEach(File::delete);
            }
        }
    }

    public static int getDirectorySizeInTracks(String directoryPath) {
        long sizeInBytes = getDirectorySizeInBytes(Paths.get(directoryPath));
        return determineTracks(sizeInBytes);
    }

    public static int getFileSizeInTracks(String filePath) {
        long sizeInBytes = getFileSizeInBytes(Paths.get(filePath));
        return determineTracks(sizeInBytes);
    }

    /**
     * Only regular files at any depth are summed, so an empty directory gives 0 bytes and
     * therefore one track.
     */
    private static long getDirectorySizeInBytes(Path directoryPath) {
        try (Stream<Path> walk = Files.walk(directoryPath) ) {
            return walk
                    .filter(Files::isRegularFile)
                    .mapToLong(FileHelper::getFileSizeInBytes)
                    .sum();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static long getFileSizeInBytes(String filePath) {
        return getFileSizeInBytes(Paths.get(filePath));
    }

    private static long getFileSizeInBytes(Path filePath) {
        try {
            return Files.size(filePath);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * For example, 0 or 56664 bytes give 1 track, 56665 bytes give ceil(1.00002) = 2 and 200000
     * bytes give ceil(3.53) = 4.
     */
    private static int determineTracks(long sizeInBytes) {
        if (sizeInBytes <= BYTES_PER_TRACK) {
            return ONE_TRACK;
        } else {
            return (int)Math.ceil( sizeInBytes / (double)BYTES_PER_TRACK);
        }
    }

    public static boolean isDirectoryNotExist(String directoryPath) {
        return !isDirectoryExist(directoryPath);
    }

    public static boolean isDirectoryExist(String directoryPath) {
        return new File(directoryPath).isDirectory();
    }

    public static void copyFile(String source, String target) throws IOException {
        Console.printActionTitle("[Info] Copying file " + source + " to " + target);
        // An existing target is overwritten.
        Files.copy(Paths.get(source), Paths.get(target), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Reads and writes in the platform default charset and swaps only the exact UTF-8 declaration
     * text, so a file with different spacing or quoting is written back unchanged.
     */
    public static void changeEncodingAttributeToIBM1047(String xmlFilePath) throws IOException {
        Path path = Paths.get(xmlFilePath);
        String content = new String(Files.readAllBytes(path));
        content = content.replace("xml version=\"1.0\" encoding=\"UTF-8\"", "xml version=\"1.0\" encoding=\"IBM-1047\"");
        Files.write(path, content.getBytes());
    }

    public static void writeStringToFile(String string, String filePath) throws IOException {
        Path path = Paths.get(filePath);
        // Creates or truncates the file and encodes the text as IBM-1047, whatever the platform
        // default is.
        try (BufferedWriter writer = Files.newBufferedWriter(path, Charset.forName(ENCODING_IBM1047))) {
            writer.write(string);
        }
    }

    /**
     * Counts only direct entries, subdirectories included, so files in nested folders are not
     * counted.
     */
    public static int getNumberOfFiles(String directoryPath) {
        if (isDirectoryNotExist(directoryPath)) {
            throw new RuntimeException("Directory " + directoryPath + " does not exist.");
        }

        File[] directoryFiles = new File(directoryPath).listFiles();
        if (directoryFiles == null) {
            throw new RuntimeException("Failed to list files for directory " + directoryPath);
        }
        return directoryFiles.length;
    }

    /**
     * Every line, including the last, ends with the system separator, so CRLF and LF endings both
     * come out as that separator; an empty file gives an empty string, and FileReader decodes with
     * the default charset.
     */
    public static String getFileContent(String filePathString) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(filePathString))) {
            String line;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line).append(LINE_BREAK);
            }
        }
        return stringBuilder.toString();
    }

    public static int getFileLineCount(String filePath) throws IOException {
        // Files.lines decodes as UTF-8 and counts the lines the stream yields.
        try (Stream<String> lines = Files.lines(Paths.get(filePath))) {
            return (int) lines.count();
        }
    }

    public static void createDirectory(String directoryPath) {
        Console.printActionTitle("Creating directory - " + directoryPath);
        // mkdirs returns false when the directory already exists, so an existing path fails here
        // just as a real creation error does.
        if (!new File(directoryPath).mkdirs()) {
            throw new IllegalArgumentException("Failed to create directory " + directoryPath);
        }
    }

    public static void deleteFile(String filePath) {
        File file = new File(filePath);
        // A missing path or a directory is skipped silently; only a regular file that cannot be
        // deleted raises.
        if (file.isFile() && !file.delete()) {
            throw new IllegalArgumentException("Failed to delete file " + filePath);
        }
    }
}
