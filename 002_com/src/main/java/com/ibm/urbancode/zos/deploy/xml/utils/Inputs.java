package com.ibm.urbancode.zos.deploy.xml.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The inputs section of a manifest resource: the inputs url and one entry (name, version, url,
 * compile type) per input.
 */
public class Inputs {

    private String url;
    private final List<Input> inputs = new ArrayList<Input>();

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Never null: a missing url is "".
     */
    public String getUrl() {
        return url == null ? "" : url;
    }

    public void addInput(String name, String version, String url, String compileType) {
        inputs.add(new Input(name, version, url, compileType));
    }

    public List<Input> getInputs() {
        return inputs;
    }

    @Override
    public String toString() {
        return "Inputs{url='" + url + "', inputs=" + inputs + '}';
    }
}
