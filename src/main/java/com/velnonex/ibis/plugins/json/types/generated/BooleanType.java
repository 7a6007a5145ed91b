/*
 * JAXB binding for a JSON boolean element. The value is a primitive, so a new instance holds false
 * before it is set and has no null state.
 */
package com.velnonex.ibis.plugins.json.types.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * Java class for the complex type booleanType of json.xsd: a JSON boolean with an optional name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "booleanType", propOrder = {"value"})
public class BooleanType {

    @XmlValue
    protected boolean value;
    // Null when the element carries no name attribute.
    @XmlAttribute(name = "name")
    protected String name;

    public boolean isValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }
}
