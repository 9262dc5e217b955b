/*
 * Unpacks a zip archive into a work directory, streaming each entry through one ZipInputStream.
 * Each entry path is resolved against the directory and rejected if it normalizes to a place
 * outside it. Directory entries are created, and file entries are copied in 1 MB chunks.
 */
package com.torrotix.air.plugin.command;

import com.ibm.urbancode.zos.helpers.FileHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ZipExtractor {
    //1 MEGABYTES
    private static final int BYTE_SIZE = 1048576;

    private ZipExtractor() {
    }

    public static void extract(String zipFilePath, String workDirectory) throws IOException {
        try (InputStream is = Files.newInputStream(Paths.get(zipFilePath));
             ZipInputStream zis = new ZipInputStream(is)
        ) {
            // Normalizing resolves ".." segments, so an entry "../a.txt" under /work becomes
            // /a.txt and fails the check. Path.startsWith compares whole name elements, so /work2
            // does not count as inside /work. Entries extracted before a rejected one stay on
            // disk.
            Path basePath = Paths.get(workDirectory + File.separator).toAbsolutePath().normalize();
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                String entryPath = workDirectory + File.separator + entry.getName();
                if (!Paths.get(entryPath).toAbsolutePath().normalize().startsWith(basePath)) {
                    throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    FileHelper.createDir(entryPath);
                } else {
                    extractFile(zis, entryPath);
                }
                zis.closeEntry();
            }
        }
    }

    private static void extractFile(ZipInputStream zis, String filePath) throws IOException {
        System.out.println(" [unzip] " + filePath);
        // Parent directories are created here because an archive may list a file without a
        // preceding directory entry.
        Path parentDir = Paths.get(filePath).toAbsolutePath().getParent();
        if (parentDir != null) {
            Files.createDirectories(parentDir);
        }
        try (OutputStream fos = Files.newOutputStream(Paths.get(filePath));
             BufferedOutputStream bos = new BufferedOutputStream(fos)) {

            int readByte;
            byte[] bytesIn = new byte[BYTE_SIZE];
            // read returns -1 at the end of the current entry, not of the whole archive.
            while ((readByte = zis.read(bytesIn)) != -1) {
                bos.write(bytesIn, 0, readByte);
            }
        }
    }
}
