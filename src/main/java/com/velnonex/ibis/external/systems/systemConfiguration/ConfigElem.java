/*
 * Maps one ConfigElem entry whose key and value are both attributes of the element.
 */
package com.velnonex.ibis.external.systems.systemConfiguration;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * One key/value entry of a system configuration.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConfigElem")
public class ConfigElem {

    /**
     * Required by the schema, yet setKey still stores null.
     */
    @XmlAttribute(name = "key", required = true)
    protected String key;
    /**
     * Optional; stays null when the attribute is missing, so callers must allow for a missing
     * value.
     */
    @XmlAttribute(name = "value")
    protected String value;

    public String getKey() {
        return key;
    }

    public void setKey(String value) {
        this.key = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
