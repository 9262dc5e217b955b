package com.ibm.torrotix.zos.packaging.common;

import java.io.File;

public class FileHelper {


    public static final String PERMISSION_READ = "READ";
    public static final String PERMISSION_WRITE = "WRITE";


    /**
     * Validate permission of user is READ or WRITE
     * @param fileName with absolute path
     * @param permission can be only READ or WRITE
     */
    public static void checkFilePermissions(String fileName, String permission) {

        File file;
        file = new File(fileName);
        // Any permission other than exactly READ or WRITE, including other letter case, passes
        // with no check. A null permission throws NullPointerException.
        if (permission.equals(PERMISSION_READ)) {

            // canRead is also false when the file does not exist, so a missing file is reported as
            // lacking permission.
            if (!file.canRead()) {
                throw new InsufficientFilePermissionsException("User does not have READ permission to " + file + " - " + fileName);
            }

        } else if (permission.equals(PERMISSION_WRITE)) {

            if (!file.canWrite()) {
                throw new InsufficientFilePermissionsException("User does not have WRITE permission to " + file + " - " + fileName);
            }
        }
    }
}
