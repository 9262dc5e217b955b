package com.torrotix.commons.detection;

/**
 * Prints the feature version of the JVM that runs it (e.g. "17"). A JVM older than this class file's
 * version fails with UnsupportedClassVersionError instead.
 */
public class GetJavaFeatureVersion {

    public static void main(String[] args) {
        System.out.println(Runtime.version().feature());
    }
}
