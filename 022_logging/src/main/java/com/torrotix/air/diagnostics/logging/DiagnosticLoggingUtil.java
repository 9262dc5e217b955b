/*
 * Writes a snapshot of the running JVM and its host to a log4j logger: process IDs, Java runtime
 * details, time zone, heap figures, working directory, OS, processor count, and each network
 * interface with its MAC and IP addresses. logStartup calls each logging method once in a fixed
 * order, but every method is public and static and can also be called on its own. The only shared
 * state is the class's single static logger. Failures when reading process handles or network
 * interfaces are logged and skipped rather than thrown, so startup logging never stops the caller.
 */
package com.torrotix.air.diagnostics.logging;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Logs helpful diagnostic data to the log of the server.  Examples of diagnostic data:
 * <ul>
 * <li>Operating System information</li>
 * <li>Memory in use
 * <li>System specs</li>
 */
public class DiagnosticLoggingUtil {
    /**
     * Logs startup diagnostic data.
     */
    public static void logStartup() {
        logProcessInfo();


        logJava();

        logTimezone();

        logJVMMemoryUsage();

        logWorkingDirectory();

        logOS();

        logAvailableProcessors();

        logNetworkInfo();
    }

    // -- Implementation methods -----------------------------------------------

    /**
     * Log the information for the current JVM process.
     */
    public static void logProcessInfo() {
        Optional<Long> pid;
        Optional<Long> ppid;
        try {
            ProcessHandle ph = ProcessHandle.current();
            pid = Optional.of(ph.pid());
            // parent() yields an empty Optional when no parent process is known, so ppid can be
            // empty even when pid is present.
            ppid = ph.parent().map(ProcessHandle::pid);
        }
        catch (UnsupportedOperationException e) {
            // When process handles are unsupported, both IDs fall back to empty so the two info
            // lines below are still written, showing "<unavailable>".
            logger.debug("ProcessHandles unsupported", e);

            pid = Optional.empty();
            ppid = Optional.empty();
        }
        logger.info("JVM Process ID: " + pid.map(Object::toString).orElse("<unavailable>"));
        logger.info("JVM Parent Process ID: " + ppid.map(Object::toString).orElse("<unavailable>"));
    }

    /**
     * Logs the JVM memory usage.
     */
    public static void logJVMMemoryUsage() {
        final long freeMemory = Runtime.getRuntime().freeMemory();
        final long totalMemory = Runtime.getRuntime().totalMemory();
        // This is the percentage free of the heap currently allocated, not of the maximum heap,
        // and the int cast truncates it. For example, 300 MB free of 1024 MB gives 29.29, which is
        // logged as 29%.
        final int percentMemoryFree = (int) (((double)freeMemory / totalMemory) * 100);

        logger.info(String.format("JVM memory usage: %d%% free -- %s out of %s total.",
                                  percentMemoryFree, toMegaBytes(freeMemory), toMegaBytes(totalMemory)));

        final long maxMemory = Runtime.getRuntime().maxMemory();
        // Runtime.maxMemory returns Long.MAX_VALUE when the heap has no inherent limit, so that
        // value gets its own message instead of a huge MB figure.
        if (maxMemory != Long.MAX_VALUE) {
            logger.info("JVM max memory: " + toMegaBytes(maxMemory));
        }
        else {
            logger.info("JVM max memory: no inherent limit");
        }
    }

    /**
     * Logs Network interface information.
     */
    public static void logNetworkInfo() {
        Enumeration<NetworkInterface> networkInterfaces;
        try {
            networkInterfaces = NetworkInterface.getNetworkInterfaces();
            // A null enumeration ends the method with a warning instead of being iterated.
            if (networkInterfaces == null) {
                logger.warn("Could not get network interfaces.");
                return;
            }
        } catch (SocketException e) {
            logger.error("Could not log network info.", e);
            return;
        }
        while (networkInterfaces.hasMoreElements()) {
            NetworkInterface network = networkInterfaces.nextElement();
            if (network == null) {
                continue;
            }
            logger.info("NIC: " + network.getDisplayName());
            try {
                final byte[] hardwareAddress = network.getHardwareAddress();
                // Because continue jumps to the next interface, an interface without a MAC address
                // also has its IP addresses skipped.
                if (hardwareAddress == null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Could not get MAC address for NIC: " + network.getDisplayName());
                    }
                    continue;
                }
                final StringBuilder sb = new StringBuilder();
                for(byte b : hardwareAddress) {
                    // Each byte prints as two uppercase hex digits followed by a colon, and
                    // negative bytes print in their unsigned form. For example, 0x00, 0x1A, 0xF0
                    // build "00:1A:F0:", and the trailing colon is removed below.
                    sb.append(String.format("%02X%s", b, ":"));
                }
                // The length check keeps an empty address array from calling deleteCharAt(-1).
                if (sb.length() > 0) {
                    sb.deleteCharAt(sb.length() - 1);
                }
                logger.info("  MAC address: " + sb.toString());
            } catch (SocketException e) {
                // As with a missing MAC, a failure here skips the interface's IP addresses.
                logger.error("Could not get MAC address for NIC: " + network.getDisplayName(), e);
                continue;
            }
            final Enumeration<InetAddress> inetAddresses = network.getInetAddresses();
            if (inetAddresses == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Could not get inet addresses for NIC: " + network.getDisplayName());
                }
                continue;
            }
            while (inetAddresses.hasMoreElements()) {
                final InetAddress inetAddress = inetAddresses.nextElement();
                final String ipAddress = inetAddress.getHostAddress();
                logger.info("  IP address: " + ipAddress);
            }
        }
    }

    /**
     * Logs OS version.
     */
    public static void logOS() {
        final String osName = System.getProperty("os.name");
        final String osVersion = System.getProperty("os.version");

        logger.info("OS: " + osName + " " + osVersion);
    }

    /**
     * Logs Java version.
     */
    public static void logJava() {
        // The platform line separator puts each JVM argument on its own indented line within a
        // single log entry.
        final String nl = System.getProperty("line.separator");
        final String vendor = System.getProperty("java.vendor");
        logger.info("Java Vendor: " + vendor);

        StringBuilder javaVersion = new StringBuilder("Java version ");
        javaVersion.append(System.getProperty("java.version"));
        javaVersion.append(" (");
        javaVersion.append(System.getProperty("java.runtime.version"));
        javaVersion.append(")");
        // Logger.info accepts any Object, so the builder is logged through its toString.
        logger.info(javaVersion);

        final String javaHome = System.getProperty("java.home");
        logger.info("Java Home: " + javaHome);

        final String osArch = System.getProperty("os.arch");
        logger.info("Java CPU Architecture: " + osArch);

        final RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
        final List<String> argumentList = runtimeMxBean.getInputArguments();
        String javaFlags = "";
        for (String argument : argumentList) {
            // With no input arguments, javaFlags stays empty and the entry reads just "Java
            // Arguments:".
            javaFlags += nl + "    " + argument;
        }
        logger.info("Java Arguments:" + javaFlags);
    }

    /**
     * Logs Processor information.
     */
    public static void logAvailableProcessors() {
        logger.info("Processors available to JVM: " + Runtime.getRuntime().availableProcessors());
    }

    /**
     * Logs the current working directory.
     */
    public static void logWorkingDirectory() {
        logger.info("Working Directory: " + System.getProperty("user.dir"));
    }

    /**
     * Logs the time zone.
     */
    public static void logTimezone() {
        final Calendar now = Calendar.getInstance();
        final TimeZone timezone =  now.getTimeZone();
        // Checking daylight time at the current instant makes the long display name match the
        // offset in effect now, for example the daylight name during summer.
        final boolean inDaylightSavings = timezone.inDaylightTime(now.getTime()) ? true : false;
        logger.info("Timezone: " + timezone.getDisplayName(inDaylightSavings, TimeZone.LONG));
    }

    private static String toMegaBytes(long size) {
        final int MB = 1024 * 1024;
        // The figure is formatted in the default locale with at most two fraction digits. For
        // example, 1572864 bytes divided by 1048576 gives 1.5, shown as "1.5 MB" in an English
        // locale.
        NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
        nf.setMaximumFractionDigits(2);
        return nf.format((double)size / MB) + " MB";
    }

    /**
     * All logging methods write through this one logger, named after the class.
     */
    private static final Logger logger = Logger.getLogger(DiagnosticLoggingUtil.class);
}
