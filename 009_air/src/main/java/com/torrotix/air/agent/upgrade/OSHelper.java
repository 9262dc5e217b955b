/*
 * Captures the current operating system, CPU and user name once at construction and answers
 * platform questions from those fixed values, including whether an executable fingerprint matches
 * both the OS and CPU of this machine.
 */
package com.torrotix.air.agent.upgrade;

import com.torrotix.jpackfp.CPU;
import com.torrotix.jpackfp.CPUUtils;
import com.torrotix.jpackfp.ExeFingerprint;
import com.torrotix.jpackfp.OS;
import com.torrotix.jpackfp.OSUtils;

public class OSHelper {
    private final OS os;
    private final CPU cpu;
    private final String user;
    
    public OSHelper() {
        os = (new OSUtils()).getCurrent();
        cpu = (new CPUUtils()).getCurrent();
        user = System.getProperty("user.name");
    }

    public OS getOs() {
        return os;
    }

    public CPU getCpu() {
        return cpu;
    }
    
    public boolean isCompatibleExecutable(ExeFingerprint fingerprint) {
        // Both values must be the same references; a matching OS with a different CPU is
        // incompatible.
        return fingerprint.getOs() == getOs()
            && fingerprint.getCpu() == getCpu();
    }
    
    public boolean isLinux() {
        return getOs() == OS.LINUX;
    }
    
    public boolean isMac() {
        return getOs() == OS.MACOS;
    }
    
    public boolean isWindows() {
        return getOs() == OS.WINDOWS;
    }
    
    public String getUser() {
        return user;
    }
}
