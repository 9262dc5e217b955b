// Stand-in for the JZOS PdsDirectory: lists the member files of a PDS folder under the JZOS root.
package com.ibm.jzos;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class PdsDirectory {

    private final List<MemberInfo> members = new ArrayList<>();

    public PdsDirectory(String name) throws IOException {
        String[] names = ZFile.fileOf(ZFile.resolve(name)).list();
        if (names == null) {
            throw new ZFileException("not a PDS: " + name, ZFile.resolve(name), "EDC5135I Not a directory.");
        }
        Arrays.sort(names);
        for (String member : names) {
            members.add(new MemberInfo(member));
        }
    }

    @SuppressWarnings("rawtypes")
    public Iterator iterator() {
        return members.iterator();
    }

    public void close() throws IOException {
    }

    public static class MemberInfo {

        private final String name;

        MemberInfo(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /** ISPF statistics of a member; the stand-in keeps none. */
        public static class Statistics {
        }
    }
}
