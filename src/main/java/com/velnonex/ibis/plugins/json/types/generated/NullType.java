/*
 * Holds only the optional name. The element has no content to bind, so a JSON null is represented
 * by the mere presence of this object.
 */
package com.velnonex.ibis.plugins.json.types.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for the complex type nullType of json.xsd: a JSON null, an empty element with an
 * optional name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "nullType")
public class NullType {

    @XmlAttribute(name = "name")
    protected String name;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }
}
