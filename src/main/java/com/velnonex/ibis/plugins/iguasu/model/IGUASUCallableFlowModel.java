/*
 * Holds one callable flow as Gson fills it in. There are no setters, so each field stays null when
 * the JSON lacks it.
 */
package com.velnonex.ibis.plugins.iguasu.model;

/**
 * A flow that IGUASU offers to be called, as read with Gson from the "instances" array of the
 * server's JSON answer.
 */
public class IGUASUCallableFlowModel {

    private String id;

    private String name;

    private String description;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
