/*
 * Mutable bean pairing a rule path with a version string; both fields stay null until their
 * setters run, and nothing is checked.
 */
package com.velnonex.ibis.plugins.vr.execution.dataobject;

/**
 * One rule path of a rule library version (7.0 JSON API).
 */
public class Rules {

    private String version;
    private String rule;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getRule() {
        return rule;
    }

    public void setRule(String rule) {
        this.rule = rule;
    }
}
