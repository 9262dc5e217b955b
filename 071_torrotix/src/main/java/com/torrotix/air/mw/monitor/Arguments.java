/*
 * Turns a text file or stream into a list of arguments; the file form opens and closes the file
 * itself, while the stream form leaves closing to its caller.
 */
package com.torrotix.air.mw.monitor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an argument list: UTF-8 text, one argument per line, each trimmed, blank lines skipped.
 */
public final class Arguments {

    public static List<String> read(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return read(in);
        }
        finally {
            in.close();
        }
    }

    public static List<String> read(InputStream in) throws IOException {
        List<String> result = new ArrayList<String>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            // Trimming drops surrounding blanks, so "  -Xmx1g  " becomes "-Xmx1g"; an empty input
            // gives an empty list.
            line = line.trim();
            if (!line.isEmpty()) {
                result.add(line);
            }
        }
        return result;
    }

    private Arguments() {
    }
}
