package com.torrotix.air.agent;

/**
 * Quotes one argument for a Windows command line (the rules CommandLineToArgvW reads back).
 */
public final class WinEscape {
    public static String escape(String arg) {
        if (!arg.isEmpty() && arg.indexOf(' ') < 0 && arg.indexOf('\t') < 0 && arg.indexOf('"') < 0) {
            return arg;
        }
        StringBuilder sb = new StringBuilder("\"");
        int backslashes = 0;
        for (int i = 0; i < arg.length(); i++) {
            char c = arg.charAt(i);
            if (c == '\\') {
                backslashes++;
                continue;
            }
            // Backslashes before a quote are doubled, and the quote itself escaped.
            int n = c == '"' ? backslashes * 2 + 1 : backslashes;
            for (int j = 0; j < n; j++) {
                sb.append('\\');
            }
            backslashes = 0;
            sb.append(c);
        }
        // Backslashes before the closing quote are doubled.
        for (int j = 0; j < backslashes * 2; j++) {
            sb.append('\\');
        }
        return sb.append('"').toString();
    }

    private WinEscape() {
    }
}
