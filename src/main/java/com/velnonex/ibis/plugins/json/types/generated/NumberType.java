/*
 * The number is kept as the element's text and is not parsed, so a written form such as 1.50 or
 * 1e3 passes through unchanged and loses no precision.
 */
package com.velnonex.ibis.plugins.json.types.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * Java class for the complex type numberType of json.xsd: a JSON number with an optional name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "numberType", propOrder = {"value"})
public class NumberType {

    @XmlValue
    protected String value;
    // Null when no name attribute is present.
    @XmlAttribute(name = "name")
    protected String name;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }
}
