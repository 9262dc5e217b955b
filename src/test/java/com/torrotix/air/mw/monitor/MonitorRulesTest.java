package com.torrotix.air.mw.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torrotix.air.mw.common.ShutdownReason;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class MonitorRulesTest {

    @Test
    void exitCodesAndArgumentFilesAreRead() throws Exception {
        for (ShutdownReason r : ShutdownReason.values()) {
            if (r != ShutdownReason.RUNNING && r != ShutdownReason.UNKNOWN) {
                assertEquals(r, ShutdownReason.forCode(r.getCode()));
            }
        }
        assertEquals(ShutdownReason.FATAL_ERROR, ShutdownReason.forCode(1));
        assertEquals(ShutdownReason.ABNORMAL_SHUTDOWN_SIGNAL, ShutdownReason.forCode(128 + 15));
        assertEquals(ShutdownReason.UNKNOWN, ShutdownReason.forCode(0));
        assertEquals(ShutdownReason.UNKNOWN, ShutdownReason.forCode(ShutdownReason.RUNNING.getCode()));

        String text = "  -Xmx64m \r\n\n\t\n-Dname=a b ü\ncom.Main";
        assertEquals(Arrays.asList("-Xmx64m", "-Dname=a b ü", "com.Main"),
                Arguments.read(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))));
    }
}
