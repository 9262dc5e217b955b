/*
 * Loads a properties file through a reader decoded with the named charset, instead of the
 * ISO-8859-1 that an InputStream load assumes. The reader is closed even if loading fails, and an
 * IOException propagates to the caller.
 */
package com.ibm.torrotix.zos.packaging.common.properties;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

public class PropertiesHelper {
    public static Properties readPropertiesFromFile(String filePathName, String fileEncoding)
            throws IOException {
        final Properties properties = new Properties();
        try (BufferedReader reader = Files.newBufferedReader(Paths.get(filePathName),
                Charset.forName(fileEncoding))) {
            properties.load(reader);
        }
        return properties;
    }
}
