/*
 * Finds the PID and parent PID of the running process through one strategy picked at construction.
 * It uses ProcessHandle through reflection when that class exists, otherwise /proc/self/stat on
 * Linux, the ps command on macOS, or no lookup at all. The first completed lookup, including one
 * that found nothing, is cached and serves both getPid and getParentPid. Most failures inside a
 * strategy become an empty result, though read and parse errors on Linux propagate.
 */
package com.torrotix.air.agent.upgrade;

import com.torrotix.commons.util.IO;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * PID information for the current process.
 *
 * @see #getPid()
 * @see #getParentPid()
 */
public class PidHelper {
    /**
     * At most 18 digits, so any match fits in a long and Long.parseLong cannot overflow.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("[0-9]{1,18}");
    /**
     * Matches a runtime name such as "4321@host", capturing 4321.
     */
    private static final Pattern PID_NAME_PATTERN = Pattern.compile("([0-9]{1,18})@.*");
    
    private static class PidInfo {
        final long pid;
        final long ppid;
        
        PidInfo(long pid, long ppid) {
            this.pid = pid;
            this.ppid = ppid;
        }
        
        long getPid() {
            return pid;
        }
        
        long getPpid() {
            return ppid;
        }
    }
    
    private final OSHelper osHelper;
    private final Platform platform;
    
    /**
     * An empty outer Optional means no lookup has run yet. A present outer value with an empty
     * inner one means the lookup ran and found nothing, and it is not retried.
     */
    private Optional<Optional<PidInfo>> pidInfo;
    
    public PidHelper(OSHelper osHelper) {
        this.osHelper = osHelper;
        platform = initPlatform();
        pidInfo = Optional.empty();
    }
    
    /**
     * The PID of the current process.
     * 
     * @return the PID or an empty Optional
     */
    public Optional<Long> getPid() throws IOException, InterruptedException {
        return getPidInfo().map(PidInfo::getPid);
    }
    
    /**
     * The PID of the parent process.
     * 
     * @return the parent PID or an empty Optional
     */
    public Optional<Long> getParentPid() throws IOException, InterruptedException {
        return getPidInfo().map(PidInfo::getPpid);
    }
    
    private Platform initPlatform() {
        // ProcessHandle is tried first, so on a JVM that has it the OS checks are never reached.
        if (isJava9Plus()) {
            return new Java9PlusPlatform();
        }
        if (isLinux()) {
            return new LinuxPlatform();
        }
        if (isMac()) {
            return new MacPlatform();
        }
        return new UnsupportedPlatform();
    }
    
    private boolean isJava9Plus() {
        try {
            // Any failure to find or link the class, not just ClassNotFoundException, sends
            // selection on to the OS-based strategies.
            Class.forName("java.lang.ProcessHandle");
            return true;
        }
        catch (Throwable e) {
            return false;
        }
    }
    
    private boolean isLinux() {
        return osHelper.isLinux();
    }
    
    private boolean isMac() {
        return osHelper.isMac();
    }
    
    private Optional<PidInfo> getPidInfo() throws IOException, InterruptedException {
        if (!pidInfo.isPresent()) {
            // If the platform lookup throws, nothing is cached and the next call tries again.
            pidInfo = Optional.of(platform.getPidInfo());
        }
        return pidInfo.get();
    }
    
    abstract class Platform {
        abstract Optional<PidInfo> getPidInfo() throws IOException, InterruptedException;
    }
    
    class Java9PlusPlatform extends Platform {
        Java9PlusPlatform() {
        }
        
        @Override
        Optional<PidInfo> getPidInfo() throws IOException, InterruptedException {
            // ProcessHandle is accessed through reflection
            try {
                // Reflection keeps this class free of a compile-time reference to ProcessHandle,
                // which Java 8 lacks.
                Class<?> phClass = Class.forName("java.lang.ProcessHandle");
                Method currentMethod = phClass.getMethod("current");
                Method parentMethod = phClass.getMethod("parent");
                Method pidMethod = phClass.getMethod("pid");
                
                Object current = currentMethod.invoke(null);
                // Optional.get throws when the process has no parent, and like any reflection
                // error this falls to the catch and yields empty.
                Object parent = ((Optional<?>)parentMethod.invoke(current)).get();
                // pid() returns a primitive long that invoke boxes, so the cast unboxes it.
                long pid = (long)pidMethod.invoke(current);
                long ppid = (long)pidMethod.invoke(parent);
                
                return Optional.of(new PidInfo(pid, ppid));
            }
            catch (Throwable e) {
                return Optional.empty();
            }
        }
    }
    
    class LinuxPlatform extends Platform {
        LinuxPlatform() {
        }
        
        @Override
        Optional<PidInfo> getPidInfo() throws IOException {
            // On Linux we can get the PID and parent PID from the /proc virtual filesystem
            Path stat = Paths.get("/proc/self/stat");
            // Fields are split on whitespace: for "1234 (java) S 1200 ..." index 0 gives 1234 and
            // index 3 gives 1200. Only the first line is used, and an empty file gives an empty
            // result.
            for (String line : Files.readAllLines(stat, StandardCharsets.US_ASCII)) {
                String[] parts = line.split("\\s+");
                long pid = Long.parseLong(parts[0]);
                long ppid = Long.parseLong(parts[3]);
                return Optional.of(new PidInfo(pid, ppid));
            }
            return Optional.empty();
        }
    }
    
    class MacPlatform extends Platform {
        MacPlatform() {
        }
        
        @Override
        Optional<PidInfo> getPidInfo() throws IOException, InterruptedException {
            // On Mac we can use the ps tool to get the information we need
            long pid = getPid();
            // 0 is the not-found value from both helpers, so either lookup failing gives an empty
            // result.
            if (pid != 0) {
                long ppid = getParentPid(pid);
                if (ppid != 0) {
                    return Optional.of(new PidInfo(pid, ppid));
                }
            }
            return Optional.empty();
        }
        
        /**
         * Takes the digits before '@' in the runtime MXBean name; a missing bean, missing name or
         * any other shape gives 0.
         */
        private long getPid() {
            try {
                RuntimeMXBean bean = ManagementFactory.getRuntimeMXBean();
                if (bean == null) {
                    return 0;
                }
                String name = bean.getName();
                if (name == null) {
                    return 0;
                }
                Matcher matcher = PID_NAME_PATTERN.matcher(name);
                if (!matcher.matches()) {
                    return 0;
                }
                return Long.parseLong(matcher.group(1));
            }
            catch (Throwable e) {
                return 0;
            }
        }
        
        private long getParentPid(long pid) throws IOException {
            ProcessBuilder pb = new ProcessBuilder();
            // "ppid=" with an empty header makes ps print only the number, for example "  1",
            // which trim turns into "1".
            pb.command().add("ps");
            pb.command().add("-o");
            pb.command().add("ppid=");
            pb.command().add(String.valueOf(pid));
            // Locale variables are cleared and forced to C so the output is plain ASCII digits.
            pb.environment().entrySet().removeIf(e -> e.getKey().startsWith("LC_"));
            pb.environment().put("LC_ALL", "C");
            pb.environment().put("LANG", "C");
            // Error output shares the same stream, so an error message fails the digit check and
            // gives 0.
            pb.redirectErrorStream(true);
            Process proc = pb.start();
            try {
                // ps needs no input, so its stdin is closed right away.
                proc.getOutputStream().close();
                String text = IO.readText(proc.getInputStream(), StandardCharsets.US_ASCII).trim();
                if (!NUMBER_PATTERN.matcher(text).matches()) {
                    return 0;
                }
                return Long.parseLong(text);
            }
            finally {
                // Ends ps in every case, including when reading its output fails.
                proc.destroyForcibly();
            }
        }
    }
    
    class UnsupportedPlatform extends Platform {
        UnsupportedPlatform() {
        }
        
        @Override
        Optional<PidInfo> getPidInfo() throws IOException, InterruptedException {
            // Picked when ProcessHandle is missing and the system is neither Linux nor macOS, so
            // both PIDs come back empty.
            return Optional.empty();
        }
    }
}
