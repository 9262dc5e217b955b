/*
 * Merges the package.zip archives of several versions into one package.zip in the merged version's
 * folder, reading and writing them as tar archives. Versions are read in the order given, and each
 * entry path is written only the first time it is seen. With newest-first input, the newest copy
 * of each file wins.
 */
package com.torrotix.air.plugin.command.merge.common;

import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

public class PackageZipMerger {
   private static final String PACKAGE_ZIP = "package.zip";
   
   private final File workDir;
   
   public PackageZipMerger(File workDir) {
       this.workDir = workDir;
   }
   
   public void merge(List<Version> versions, String mergedVersion) throws IOException {
      Path mergedVersionPackageZipPath = Paths.get(getVersionPackageZipFilePath(mergedVersion));
      // The output stream is closed, which finishes the tar, only after every version has been
      // read.
      try (TarArchiveOutputStream taos = new TarArchiveOutputStream(Files.newOutputStream(mergedVersionPackageZipPath))) {
          mergePackageZipFiles(versions, taos);
      }
   }

    private void mergePackageZipFiles(List<Version> versions, TarArchiveOutputStream taos) throws IOException {
        Set<String> pathsSeen = new HashSet<>();
        for (Version ver : versions) {
           final Path versionPackageZipPath = Paths.get(getVersionPackageZipFilePath(ver.getName()));
           // A version without a package.zip adds nothing and is skipped.
           if (!versionPackageZipPath.toFile().exists()) {
               continue;
           }
          try (TarArchiveInputStream tais = new TarArchiveInputStream(Files.newInputStream(versionPackageZipPath))) {
              TarArchiveEntry tae;
              while ((tae = tais.getNextEntry()) != null) {
                  final String path = tae.getName();
                  // add returns false for a path already written, and that entry's data is passed
                  // over when getNextEntry moves on. For example, if v3 and v2 both hold a/b, only
                  // v3's copy is kept.
                  if (pathsSeen.add(path)) {
                      taos.putArchiveEntry(tae);
                      // tais reads only to the end of the current entry, so the copy takes just
                      // this entry's data.
                      IO.copy(tais, taos);
                      taos.closeArchiveEntry();
                  }
              }
          }
       }
    }

   private String getVersionPackageZipFilePath(String versionName) throws IOException {
       return getVersionDir(versionName).getCanonicalPath() + File.separator + PACKAGE_ZIP;
   }
   
   private File getVersionDir(String versionName) {
       return new File(workDir, versionName);
   }
}
