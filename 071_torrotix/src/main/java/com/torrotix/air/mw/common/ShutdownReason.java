package com.torrotix.air.mw.common;

/**
 * Why a worker process ended. The worker exits with the reason's code and the monitor maps the
 * exit code back; a code above 128 means the process was killed by signal (code - 128).
 */
public enum ShutdownReason {
    RUNNING(-1),
    UNKNOWN(-2),
    FATAL_ERROR(1),
    ABNORMAL_SHUTDOWN(2),
    MONITOR_INITIATED_SHUTDOWN(10),
    MONITOR_INITIATED_UPGRADE(11),
    MONITOR_FORCED_SHUTDOWN(12),
    WORKER_INITIATED_SHUTDOWN(20),
    WORKER_INITIATED_RESTART(21),
    WORKER_INITIATED_UPGRADE(22),
    WORKER_FORCED_SHUTDOWN(23),
    ABNORMAL_SHUTDOWN_SIGNAL(128);

    private final int code;

    private ShutdownReason(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static ShutdownReason forCode(int code) {
        if (code > ABNORMAL_SHUTDOWN_SIGNAL.code) {
            return ABNORMAL_SHUTDOWN_SIGNAL;
        }
        for (ShutdownReason reason : values()) {
            if (reason.code == code && reason != RUNNING && reason != UNKNOWN) {
                return reason;
            }
        }
        return UNKNOWN;
    }
}
