/*
 * Collects name/value pairs in a LinkedHashMap, so getProperties returns them in first-insertion
 * order, and a replaced value keeps the original position of its name. The live map is returned,
 * so changes made through it affect these properties.
 */
package com.velnonex.ibis.plugins.as4.mediator.api;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The properties of a CPA update request to the AS4 gateway; they are sent as the string
 * properties of the JMS message.
 */
public class AS4GatewayUpdateProperties {

    private final Map<String, String> properties = new LinkedHashMap<>();

    /**
     * Sets a property; a later value for the same name replaces the earlier one.
     */
    public void add(String name, String value) {
        properties.put(name, value);
    }

    public Map<String, String> getProperties() {
        return properties;
    }
}
