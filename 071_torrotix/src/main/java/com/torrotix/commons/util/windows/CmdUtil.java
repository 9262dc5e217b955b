package com.torrotix.commons.util.windows;

import java.util.List;

/**
 * Utility methods for running Windows command line programs.
 */
public class CmdUtil {

    private static final String WS = " \t";
    /**
     * cmd also treats these as argument separators, so an argument containing them is quoted too.
     */
    private static final String CMDWS = ";=,";
    
    /** Characters requiring quoting if an argument contains them */
    private static final String SPECIAL = WS + CMDWS + "\"";
    
    /** Characters requiring quoting if the arguments are passed to <tt>cmd</tt> */
    private static final String CMDSPECIAL = "()%!^\"<>&|";


    /**
     * Builds the arguments for a Windows command line program.
     *
     * @param command Program and arguments.
     * @return String of arguments appropriate for Runtime Exec
     */
    public static String buildCommand(List<String> command) {
        return buildCommand(false, command);
    }

    /**
     * Builds the arguments for a Windows command line program.
     *
     * @param quoteCmdChars Indicates if <tt>cmd</tt> needs to process its special
     *                      characters.
     * @param command Program and arguments.
     * @return String of arguments appropriate for Runtime Exec
     */
    public static String buildCommand(boolean quoteCmdChars, List<String> command) {
        return buildCommand(quoteCmdChars, command.toArray(new String[command.size()]));
    }

    /**
     * Builds the arguments for a Windows command line program.
     *
     * @param command Program and arguments.
     * @return String of arguments appropriate for Runtime Exec
     */
    public static String buildCommand(String... command) {
        return buildCommand(false, command);
    }

    /**
     * Builds the arguments for a Windows command line program.
     *
     * @param quoteCmdChars Indicates if <tt>cmd</tt> needs to process its special
     *                      characters.
     * @param command Program and arguments.
     * @return String of arguments appropriate for Runtime Exec
     */
    public static String buildCommand(boolean quoteCmdChars, String... command) {
        String result = "";

        if (command.length == 0) {
            throw new IllegalArgumentException("command is empty");
        }

        // Copied so the caller's array, which varargs can pass through directly, is not modified.
        command = command.clone();

        for (int i = 0; i < command.length; i++) {
            // Caret escaping runs after quoteArg and also escapes the quotes it adds, so cmd
            // never enters quote mode and every caret is processed.
            command[i] = quoteArg(command[i]);
            if (quoteCmdChars) {
                command[i] = quoteCmd(command[i]);
            }
        }

        result = join(command);

        // Only multi-element commands get one extra pair of quotes around the whole line.
        if (command.length > 1) {
            result = "\"" + result + "\"";
        }

        return result;
    }

    private static String quoteArg(String arg) {
        String result;

        // An empty argument becomes "" so it is not dropped from the line.
        if (arg.length() == 0) {
            result = "\"\"";
        }
        else if (contains(arg, SPECIAL)) {
            StringBuilder sb = new StringBuilder();
            sb.append('"');

            char [] cs = arg.toCharArray();

            // Backslashes are literal unless they come before a quote. Before an embedded quote
            // they are doubled and one more escapes the quote; before the closing quote they are
            // doubled. Example: say "hi"\ becomes "say \"hi\"\\".
            for (int i = 0; true; i++) {
                int nbs = 0;
                while (i < cs.length && cs[i] == '\\') {
                    i++;
                    nbs++;
                }

                // End of input: trailing backslashes are doubled so the closing quote added below
                // stays a quote.
                if (i == cs.length) {
                    for (int j = 0; j < nbs; j++) {
                        sb.append("\\\\");
                    }
                    break;
                }
                else if (cs[i] == '"') {
                    for (int j = 0; j < nbs; j++) {
                        sb.append("\\\\");
                    }
                    sb.append('\\');
                    sb.append(cs[i]);
                }
                else {
                    for (int j = 0; j < nbs; j++) {
                        sb.append('\\');
                    }
                    sb.append(cs[i]);
                }
            }
            sb.append('"');
            result = sb.toString();
        }
        else {
            result = arg;
        }

        return result;
    }

    private static String quoteCmd(String arg) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < arg.length(); i++) {
            char c = arg.charAt(i);
            if (CMDSPECIAL.indexOf(c) < 0) {
                sb.append(c);
            }
            else {
                sb.append("^");
                sb.append(c);
            }
        }

        return sb.toString();
    }

    private static String join(String... xs) {
        StringBuilder sb = new StringBuilder();

        // Needs at least one element; buildCommand rejects empty input before this is called.
        sb.append(xs[0]);
        for (int i = 1; i < xs.length; i++) {
            sb.append(' ').append(xs[i]);
        }
        return sb.toString();
    }

    private static boolean contains(String s, String chars) {
        boolean result = false;

        char [] cs = chars.toCharArray();

        for (char c : cs) {
            if (s.indexOf(c) != -1) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Throws even when called through reflection, so no instance can exist.
     */
    private CmdUtil() throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }
}
