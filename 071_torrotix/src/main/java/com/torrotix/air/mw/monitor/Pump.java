/*
 * Copies a child process's output to a destination in one of two ways. asynchronous copies a
 * WorkerProcess stream into an OutputStream on a background thread. synchronous copies a Process
 * stream into a file on the calling thread, returning only when the stream ends. Both close the
 * process's input stream when copying stops.
 */
package com.torrotix.air.mw.monitor;

import com.torrotix.air.mw.common.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Pump {
    public static void asynchronous(WorkerProcess process, final OutputStream out) throws IOException {
        final InputStream in = process.getInputStream();

        Thread thread = new Thread("redirectOutput") {
            @Override
            public void run() {
                try {
                    try {
                        Util.copy(in, out);
                    }
                    finally {
                        Util.close(in);
                    }
                }
                catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        };

        // As a daemon, the copy thread does not keep the JVM alive. Failures only print a stack
        // trace and never reach the caller.
        thread.setDaemon(true);
        thread.start();
    }

    public static void synchronous(Process process, File outFile) throws IOException {
        InputStream in = process.getInputStream();
        try {
            Util.copy(in, outFile);
        }
        finally {
            Util.close(in);
        }
    }

    private Pump() {
    }
}
