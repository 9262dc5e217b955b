/*
 * Rewrites matching files under a directory in place, decoding each as UTF-8 and encoding it in
 * the configured system charset; directories are walked recursively.
 */
package com.torrotix.air.plugin_command.runtime;

import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Re-encodes the text files of an unzipped plugin (by extension, plugin.transcode.extensions)
 * from UTF-8 to the system encoding (system.default.encoding). Nothing changes when that is UTF-8.
 */
public class CharsetTranscoder {

    private static final Logger logger = Logger.getLogger(CharsetTranscoder.class);

    private final File dir;

    public CharsetTranscoder(File dir) {
        this.dir = dir;
    }

    public void transcode() throws IOException {
        // An unknown encoding name makes Charset.forName throw before any file is touched.
        Charset target = Charset.forName(System.getProperty(
                CommandRuntimeConstants.SYSTEM_ENCODING_PROP, CommandRuntimeConstants.DEFAULT_ENCODING));
        if (target.equals(IO.utf8())) {
            return;
        }
        // Lower-cases first, then splits on commas with any surrounding spaces, so "XML,
        // Properties" gives xml and properties.
        Set<String> extensions = new HashSet<String>(Arrays.asList(System.getProperty(
                CommandRuntimeConstants.PLUGIN_TRANSCODE_EXTENSIONS_PROP,
                CommandRuntimeConstants.PLUGIN_TRANSCODE_EXTENSIONS_DEFAULT)
                .toLowerCase(Locale.US).split("\\s*,\\s*")));
        transcode(dir, extensions, target);
    }

    private void transcode(File file, Set<String> extensions, Charset target) throws IOException {
        if (file.isDirectory()) {
            for (File child : IO.listFiles(file)) {
                transcode(child, extensions, target);
            }
            return;
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // The extension is the text after the last dot, compared case-insensitively: report.TXT
        // gives txt, and names without a dot are skipped.
        if (dot >= 0 && extensions.contains(name.substring(dot + 1).toLowerCase(Locale.US))) {
            logger.debug("Transcoding " + file + " to " + target);
            String text = new String(IO.readFile(file), IO.utf8());
            // Files.write truncates the file and replaces its bytes.
            Files.write(file.toPath(), text.getBytes(target));
        }
    }
}
