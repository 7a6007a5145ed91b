/*
 * Mutable bean with a no-argument constructor and setters, so a mapper can fill it field by field;
 * nothing is checked and the rules list is stored as given, not copied.
 */
package com.velnonex.ibis.plugins.vr.execution.dataobject;

import java.util.List;

/**
 * One version of a rule library (7.0 JSON API) with the rules it holds.
 */
public class RuleVersion {

    private String title;
    private String version;
    /**
     * Stays null until setRules is called.
     */
    private List<Rules> rules;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public List<Rules> getRules() {
        return rules;
    }

    public void setRules(List<Rules> rules) {
        this.rules = rules;
    }
}
