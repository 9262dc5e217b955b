package com.torrotix.air.devilfish.agentcomm;

/**
 * Internal commands and their command parameter keys and/or environment parameter keys can be constructed with and accessed through this class.
 */
public final class InternalStepConstants {

    /**
     * A prefix that can be added to internal environment keys to distinguish them from local user environment(s) keys.
     */
    public static final String INTERNAL = ".internal";

    /**
     * Environment key for accessing a short-lived auth token given to an agent.
     */
    public static final String ENVIRONMENT_AUTH_TOKEN = "AUTH_TOKEN";

    /**
     * Internal install command
     */
    public static final String INSTALL_JAVA_PACKAGE = "installJavaPackage";

    /**
     * In an installJavaPackage command, the String package ID of the package being installed.
     */
    public static final String INSTALL_JAVA_PACKAGE_PKG_ID = "javaPackageId";

    /**
     * In an installJavaPackage command, the server URL.
     */
    public static final String INSTALL_JAVA_PACKAGE_SERVER_URL = "serverUrl";

    /**
     * Internal uninstall command
     */
    public static final String UNINSTALL_JAVA_PACKAGE = "uninstallJavaPackage";

    /**
     * In an uninstallJavaPackage command, the String package name of the package being uninstalled.
     */
    public static final String UNINSTALL_JAVA_PACKAGE_PKG_NAME = "javaPackageName";

    /**
    * In a setJavaHome command, the Java home being selected.
    */
    public static final String SET_JAVA_HOME_JAVA_HOME = "javaHome";

    /**
     * Internal set java home command
     */
    public static final String SET_JAVA_HOME = "setJavaHome";

    /**
     * This class is private as it is not meant to be instantiated.
     */
    private InternalStepConstants() {
        // this class is only used for some static constants which should be accessed through the class name
        throw new UnsupportedOperationException();
    }

}
