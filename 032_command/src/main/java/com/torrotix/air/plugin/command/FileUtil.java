/*
 * Writes a whole string to a file path, creating the file or truncating an existing one, in either
 * the platform default charset or a caller-given one. The two-argument form delegates to the
 * three-argument form.
 */
package com.torrotix.air.plugin.command;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FileUtil {
    private FileUtil() {
    }

    public static void writeStringToFile(String s, String filePath) throws IOException {
        Charset charset = Charset.defaultCharset();
        writeStringToFile(s, filePath, charset);
    }

    public static void writeStringToFile(String s, String filePath, Charset charset) throws IOException {
        Path path = Paths.get(filePath);
        try (BufferedWriter writer = Files.newBufferedWriter(path, charset)) {
            writer.write(s);
        }
    }
}
