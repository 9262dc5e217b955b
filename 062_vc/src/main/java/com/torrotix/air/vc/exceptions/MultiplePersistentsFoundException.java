/*
 * Runtime exception whose message goes through String.format only when arguments are passed, so a
 * message with no arguments keeps any percent signs as written.
 */
package com.torrotix.air.vc.exceptions;

/**
 * Thrown when more than one matching persistent record is found
 */
public class MultiplePersistentsFoundException extends RuntimeException {

    private static final long serialVersionUID = -1849228652229731361L;
    
    private static String formatMessage(String formattedMessage, String... args) {
        // Example: ("found %s records", "3") gives "found 3 records"; ("100% match") with no
        // arguments stays unchanged.
        if (args.length > 0) {
            formattedMessage = String.format(formattedMessage, (Object[]) args);
        }
        return formattedMessage;
    }

    public MultiplePersistentsFoundException(String formattedMessage, String... args) {
        super(formatMessage(formattedMessage, args));
    }
}
