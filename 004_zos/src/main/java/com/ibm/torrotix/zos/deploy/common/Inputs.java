package com.ibm.torrotix.zos.deploy.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The inputs section of a manifest resource: the inputs url and one entry (name, version, url,
 * compile type) per input.
 */
public class Inputs {

    private String url;
    private final List<List<String>> inputs = new ArrayList<List<String>>();

    public void setUrl(String url) {
        this.url = url;
    }

    public void addInput(String name, String version, String url, String compileType) {
        inputs.add(Arrays.asList(name, version, url, compileType));
    }

    @Override
    public String toString() {
        return "Inputs{url='" + url + "', inputs=" + inputs + '}';
    }
}
