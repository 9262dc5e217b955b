package com.torrotix.air.devilfish.common;

/**
 * Status carried by every satellite message. The code travels with recovery files, so each status
 * keeps its number.
 */
public enum StatusCode {
    INITIAL(100),
    SUCCESS(200),
    REQUEST_MSG_TYPE_MISSING(400),
    APP_NOT_FOUND(404),
    DIALOGUE_DOES_NOT_MATCH_APP(409),
    DIALOGUE_NOT_FOUND(410),
    UNSUPPORTED_MESSAGE_TYPE(415),
    INTERNAL_SERVER_ERROR(500);

    private final int code;

    StatusCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
