/*
 * Holds a directory, a list of JavaHomeInfo members and two strings, active and configured. The
 * getters and setters hand over the same references they are given, so a caller and this object
 * share one member list. clone is the way to get an independent member list, because it copies the
 * list and clones each non-null entry. toString prints only the member names together with active
 * and configured.
 */
package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class JavaHomeInfoList implements Cloneable {
    private String directory;
    private List<JavaHomeInfo> members;
    private String active;
    private String configured;

    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public List<JavaHomeInfo> getMembers() {
        return members;
    }

    public void setMembers(List<JavaHomeInfo> members) {
        this.members = members;
    }

    public String getActive() {
        return active;
    }

    public void setActive(String active) {
        this.active = active;
    }

    public String getConfigured() {
        return configured;
    }

    public void setConfigured(String configured) {
        this.configured = configured;
    }

    @Override
    public String toString() {
        // The directory is left out of the output, and a null member list prints as an empty list,
        // for example {active=[a] config=[b] members=[]}.
        List<String> names = new ArrayList<String>();

        List<JavaHomeInfo> members = getMembers();
        if (members != null) {
            for (JavaHomeInfo member : members) {
                names.add(member.getName());
            }
        }

        return String.format("{active=[%s] config=[%s] members=%s}",
                getActive(), getConfigured(),
                names);
    }

    @Override
    public JavaHomeInfoList clone() {
        try {
            // super.clone copies fields shallowly, so at this point the clone still points at the
            // same members list as the original.
            JavaHomeInfoList clone = (JavaHomeInfoList) super.clone();

            List<JavaHomeInfo> members = clone.getMembers();
            if (members != null) {
                // The list is swapped for a copy before any entry is replaced, which keeps the
                // original list and its entries untouched; null entries stay null.
                members = new ArrayList<JavaHomeInfo>(members);
                clone.setMembers(members);

                ListIterator<JavaHomeInfo> i = members.listIterator();
                while (i.hasNext()) {
                    JavaHomeInfo info = i.next();
                    if (info != null) {
                        i.set(info.clone());
                    }
                }
            }

            return clone;
        }
        catch (CloneNotSupportedException impossible) {
            throw new RuntimeException(impossible);
        }
    }
}
