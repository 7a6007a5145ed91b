/*
 * Binds the element text to value. Escaping is left to JAXB, so the string here holds the plain
 * characters.
 */
package com.velnonex.ibis.plugins.json.types.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * Java class for the complex type stringType of json.xsd: a JSON string with an optional name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "stringType", propOrder = {"value"})
public class StringType {

    @XmlValue
    protected String value;
    // Null when the element has no name attribute.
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
