package com.torrotix.air.plugin_command.postprocess;

import com.torrotix.commons.util.IO;

import java.io.BufferedReader;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

/**
 * Runs a step's post-processing script (JavaScript) after the step's command. The script sees
 * {@code properties} (the output properties, with {@code exitCode}), {@code commandOut} (a
 * print stream into the step's output log) and {@code scanner}, which calls the functions
 * registered with {@code scanner.register(regex, function(lineNumber, line) {...})} for the
 * matching lines of the output log when {@code scanner.scan()} runs.
 */
public class PostProcessRuntime {

    /** Called for a log line that matched a registered expression. */
    public interface LineHandler {
        void handle(int lineNumber, String line) throws Exception;
    }

    /** Scans the step's output log line by line. */
    public static class LogScanner {
        private final File log;
        private final List<Pattern> patterns = new ArrayList<Pattern>();
        private final List<LineHandler> handlers = new ArrayList<LineHandler>();

        LogScanner(File log) {
            this.log = log;
        }

        public void register(String regex, LineHandler handler) {
            patterns.add(Pattern.compile(regex));
            handlers.add(handler);
        }

        public void scan() throws Exception {
            try (BufferedReader in = IO.openInputText(log, IO.utf8())) {
                int lineNumber = 0;
                String line;
                while ((line = in.readLine()) != null) {
                    lineNumber++;
                    for (int i = 0; i < patterns.size(); i++) {
                        if (patterns.get(i).matcher(line).find()) {
                            handlers.get(i).handle(lineNumber, line);
                        }
                    }
                }
            }
        }
    }

    /**
     * @param log the step's output log
     * @param properties the step's output properties; the script may change them
     * @param script the script; nothing runs when it is null or empty
     * @param console receives what the script prints
     */
    public static void evaluate(File log, Properties properties, String script,
            OutputStream console) throws Exception {
        if (script == null || script.trim().length() == 0) {
            return;
        }
        ScriptEngine engine = new ScriptEngineManager().getEngineByName("JavaScript");
        if (engine == null) {
            throw new IllegalStateException("No JavaScript engine found for post-processing.");
        }
        PrintStream commandOut = new PrintStream(console, true, IO.utf8().name());
        Bindings bindings = engine.createBindings();
        bindings.put("properties", properties);
        bindings.put("commandOut", commandOut);
        bindings.put("scanner", new LogScanner(log));
        try {
            engine.eval(script, bindings);
        }
        finally {
            commandOut.flush();
        }
    }
}
