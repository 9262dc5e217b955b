/*
 * Static helper that writes the listed files into a new zip archive at the output path, one flat
 * entry per file, named by its base name only.
 */
package com.torrotix.air.plugin.command.merge.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class ZipCompressor {

    private ZipCompressor() {
    }

    public static void compress(String outputZipPath, List<String> files) throws IOException {
        // Both streams close even when a step fails, and closing the zip stream writes the
        // archive's central directory.
        try (FileOutputStream fileOutputStream = new FileOutputStream(outputZipPath);
                ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream)) {
            for (String file : files) {
                addFileToZip(file, zipOutputStream);
            }
        }
    }

    private static void addFileToZip(String filePath, ZipOutputStream zipOutputStream) throws IOException {
        File versionFile = new File(filePath);
        try (FileInputStream fis = new FileInputStream(versionFile)) {
            // The directory part of each path is dropped, so two inputs with the same file name
            // give the same entry name, which ZipOutputStream rejects with ZipException.
            ZipEntry zipEntry = new ZipEntry(versionFile.getName());
            zipOutputStream.putNextEntry(zipEntry);
            byte[] bytes = new byte[1024];
            int length;
            // Copies in 1024-byte chunks until read returns -1 at end of file.
            while ((length = fis.read(bytes)) >= 0) {
                zipOutputStream.write(bytes, 0, length);
            }
            zipOutputStream.closeEntry();
        }
    }
}
