/*
 * Immutable holder of one input's name, version, url and compile type, set once in the constructor
 * and read through getters. The constructor checks nothing, so any value may be null.
 */
package com.ibm.urbancode.zos.deploy.xml.utils;

/**
 * One input element of a resource's inputs section.
 */
public class Input {

    private final String name;
    private final String version;
    private final String url;
    private final String compileType;

    public Input(String name, String version, String url, String compileType) {
        this.name = name;
        this.version = version;
        this.url = url;
        this.compileType = compileType;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }

    public String getCompileType() {
        return compileType;
    }

    @Override
    public String toString() {
        // Null fields print as "null", for example [PROG1, null, u, C].
        return "[" + name + ", " + version + ", " + url + ", " + compileType + "]";
    }
}
