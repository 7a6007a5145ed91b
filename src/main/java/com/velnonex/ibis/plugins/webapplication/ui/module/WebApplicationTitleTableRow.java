/*
 * Mutable row pairing a language key with its title; both parts can be replaced through the
 * setters after construction.
 */
package com.velnonex.ibis.plugins.webapplication.ui.module;

/**
 * One title of a web application: the language key and the title in that language.
 */
public class WebApplicationTitleTableRow {

    private String key;
    private String value;

    /**
     * Neither argument is checked, so a null key or value is kept as given.
     */
    public WebApplicationTitleTableRow(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
