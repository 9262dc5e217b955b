package com.torrotix.air.devilfish;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * PlatformHelper provides methods for getting system/platform-dependent info, such as the hostname, pid, and hardware fingerprint.
 */
public class PlatformHelper {
    /**
     * Matches names of the form "12345@somehost" and captures the leading digits as group 1.
     */
    private static final Pattern pidNamePattern = Pattern.compile("([0-9]+)@.*");
    private static final Logger log = Logger.getLogger(PlatformHelper.class);
    private String networkHardwareFingerprint;
    /**
     * -1 means not looked up yet. initPid stores 0 when the pid cannot be found, so the lookup
     * runs only once.
     */
    private int pid = -1;
    private String hostName;
    /**
     * Caches formatted MACs per address. Only successful, non-empty results are stored, so misses
     * are looked up again on each call.
     */
    private Map<InetAddress, String> addr2mac = new HashMap<InetAddress, String>();

    public PlatformHelper() {
    }

    /** @return a hash of all available network adapter MAC addresses */
    public synchronized String getNetworkHardwareFingerprint() {
        // Computed once. If SHA-256 is unavailable, "" is stored, so that failure is not retried
        // either.
        if (networkHardwareFingerprint == null) {
            initNetworkHardwareFingerprint();
        }
        return networkHardwareFingerprint;
    }

    /** @return the PID of this JVM process */
    public synchronized int getPid() {
        if (pid == -1) {
            initPid();
        }
        return pid;
    }

    /** @return the system hostname */
    public synchronized String getSystemHostName() {
        // If both lookups below fail, null is stored and the whole lookup is tried again on the
        // next call.
        if (hostName == null) {
            String name = null;
            InetAddress ip = null;
            try {
                ip = InetAddress.getLocalHost();
                name = ip.getCanonicalHostName();
            }
            catch (Exception e) {
                String msg = "Could not resolve canonical hostname";
                log.warn(msg);
                if (log.isDebugEnabled()) {
                    log.debug(msg+": "+e.getMessage(), e);
                }
                
                try {
                    // ip is still null only when getLocalHost itself threw. Otherwise the address
                    // already found is reused for the plain host name.
                    if (ip == null) {
                        ip = InetAddress.getLocalHost();
                    }
                    
                    name = ip.getHostName();
                }
                catch (Exception ex) {
                    msg = "Could not resolve any hostname";
                    log.warn(msg);
                    if (log.isDebugEnabled()) {
                        log.debug(msg + ": " + ex.getMessage(), ex);
                    }
                }
            }
            
            hostName = name;
        }
        return hostName;
    }

    /** @return the MAC address associated with the specified IP address */
    public synchronized String getMacForIp(InetAddress ip) {
        String mac = addr2mac.get(ip);
        if (mac != null) {
            return mac;
        }

        try {
            NetworkInterface nic = NetworkInterface.getByInetAddress(ip);
            if (nic == null) {
                return "";
            }

            byte[] hwaddr = nic.getHardwareAddress();
            if (hwaddr == null || hwaddr.length <= 0) {
                return "";
            }

            // Writes each byte as two uppercase hex digits joined by colons, e.g. {0x00, 0x1A,
            // 0xFF} gives "00:1A:FF". Negative bytes format as their unsigned value.
            Formatter fmt = new Formatter();
            try {
                fmt.format("%02X", hwaddr[0]);
                for (int i = 1; i < hwaddr.length; i++) {
                    fmt.format(":%02X", hwaddr[i]);
                }

                mac = fmt.toString();
                addr2mac.put(ip, mac);
                return mac;
            }
            finally {
                fmt.close();
            }
        }
        catch (SocketException ignore) {
            // ignore
            if (log.isDebugEnabled()) {
                log.debug("Unable to get MAC address for ip: " + ip.getHostAddress());
            }
            return "";
        }
        catch (Throwable ignore) {
            // ignore
            log.warn("Unable to get a MAC address because of a JVM error. Your JVM may be out-of-date.");
            if (log.isDebugEnabled()) {
                log.debug("Unable to get MAC address for IP: " + ip.getHostAddress(), ignore);
            }
            return "";
        }
    }

    /**
     * The hash input is the adapter count, then the length and bytes of each MAC, all ints as 4
     * big-endian bytes. Two 6-byte MACs feed 4 + 2*(4+6) = 24 bytes. The result is 64 lowercase
     * hex characters.
     */
    private void initNetworkHardwareFingerprint() {
        // Collect the MAC addresses of all network adapters.
        List<byte[]> macs = getMacs();

        // Sort the addresses lexicographically so that the order of the NIC's
        // doesn't affect the hash.
        Collections.sort(macs, new LexicographicOrder());

        MessageDigest dig;
        try {
            dig = MessageDigest.getInstance("SHA-256");
        }
        catch (NoSuchAlgorithmException e) {
            // SHA-256 is required for JVMs conforming to the JCA
            networkHardwareFingerprint = "";
            log.warn("SHA-256 algorithm unavailable. Your JVM may be out-of-date.");
            return;
        }
        // bufArray is the buffer's backing array, so each putInt writes straight into the bytes
        // passed to update().
        ByteBuffer buf = ByteBuffer.allocate(4);
        byte[] bufArray = buf.array();

        // Hash the number of mac addresses
        buf.putInt(macs.size());
        // The count is hashed even when it is 0, so a host with no adapters still gets a fixed
        // 64-character value rather than "".
        dig.update(bufArray);

        // Hash all of the mac addresses
        for (byte[] mac : macs) {
            // A buffer can be used repeatedly by following a call to clear()
            buf.clear();

            // Include the length of the mac to avoid conflicts when using
            // multiple NIC's
            buf.putInt(mac.length);
            dig.update(bufArray);
            dig.update(mac);
        }

        byte[] id = dig.digest();

        Formatter fmt = new Formatter();
        try {
            for (byte b : id) {
                fmt.format("%02x", b);
            }
            networkHardwareFingerprint = fmt.toString();
        }
        finally {
            fmt.close();
        }
    }

    /**
     * Never returns null. An adapter that fails is skipped, and a failure to enumerate returns
     * whatever was collected so far, possibly an empty list.
     */
    private List<byte[]> getMacs() {
        List<byte[]> macs = new ArrayList<byte[]>();
        try {
            ArrayList<NetworkInterface> nics = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nic : nics) {
                try {
                    byte[] mac = nic.getHardwareAddress();
                    
                    // Some network adapters, like vpn ones, don't have a mac address, so this will be null
                    if (mac != null) {
                        macs.add(mac);
                    }
                }
                catch (SocketException ignore) {
                    // ignore
                    if (log.isDebugEnabled()) {
                        log.debug("Unable to get MAC address", ignore);
                    }
                }
                catch (Throwable ignore) {
                    // ignore
                    log.warn("Unable to get MAC address because of a JVM error. Your JVM may be out-of-date.");
                    if (log.isDebugEnabled()) {
                        log.debug("Stack trace", ignore);
                    }
                }
            }
        }
        catch (SocketException ignore) {
            // ignore
            if (log.isDebugEnabled()) {
                log.debug("Unable to get any MAC addresses", ignore);
            }
        }
        catch (Throwable ignore) {
            // ignore
            log.warn("Unable to get any MAC addresses because of a JVM error. Your JVM may be out-of-date.");
            if (log.isDebugEnabled()) {
                log.debug("Stack trace", ignore);
            }
        }

        return macs;
    }

    /**
     * Obtains the RuntimeMXBean and checks the format of its name and uses regex to extract the pid.
     * From the javadoc for {@link RuntimeMXBean#getName()}: "Typically it is the process ID (pid) of the JVM.. but no guarantee".
     */
    private void initPid() {
        try {
            RuntimeMXBean bean = java.lang.management.ManagementFactory.getRuntimeMXBean();
            if (bean != null) {
                String name = bean.getName();
                if (name != null) {
                    Matcher matcher = pidNamePattern.matcher(name);
                    if (matcher.matches()) {
                        // A digit run too large for an int throws here, is caught below, and
                        // leaves pid at 0.
                        pid = Integer.parseInt(matcher.group(1));
                        return;
                    }
                }
            }

        }
        catch (Throwable e) {// lots of different types of exceptions if not supported by the platform
            if (log.isDebugEnabled()) {
                log.debug("Unable to get PID", e);
            }
        }

        pid = 0;
        return;
    }

    /**
     * Compares signed bytes, so 0x80..0xFF sort before 0x00. For example, {0xFF} comes before
     * {0x00}. A shorter array that is a prefix of a longer one sorts first. Changing this order
     * changes every existing fingerprint.
     */
    private static class LexicographicOrder implements Comparator<byte[]> {
        @Override
        public int compare(byte[] a, byte[] b) {
            int n = Math.min(a.length, b.length);
            for (int i = 0; i < n; ++i) {
                byte x = a[i];
                byte y = b[i];
                if (x != y) {
                    // x - y lies in -255..255, so the subtraction cannot overflow.
                    return x - y;
                }
            }

            return a.length - b.length;
        }
    }
}
