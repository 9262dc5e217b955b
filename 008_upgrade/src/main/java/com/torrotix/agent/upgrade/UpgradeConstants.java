package com.torrotix.agent.upgrade;

/**
 * Constants used in the upgrading of an agent
 */
public interface UpgradeConstants {

    /** Prefix for upgrade properties */
    public static final String UPGRADE_PROPERTY_PREFIX = "upgrade.";
    
    /** Property naming the install properties file path */
    public static final String INSTALL_PROPS_FILE_PATH_PROPERTY = "install.properties";
    
    /** Property naming the upgrade properties file path */
    public static final String UPGRADE_PROPS_FILE_PATH_PROPERTY = "agent.upgrade.properties";
    
    /** Ant target for installing the agent */
    public static final String INSTALL_ANT_TARGET = "install-non-interactive";
    
    /** Ant target for upgrading the agent */
    public static final String UPGRADE_ANT_TARGET = "auto-upgrade-agent";
    
    /** Property naming the agent install directory */
    public static final String INSTALL_DIR_PROPERTY = "install.agent.dir";
    
    /** Ant home path property */
    public static final String ANT_HOME_PROPERTY = "ant.home";
    
    /** Build file path property */
    public static final String BUILD_FILE_PATH_PROPERTY = "build.file.path";

    /** Target property */
    public static final String TARGET_PROPERTY = "target";
}
