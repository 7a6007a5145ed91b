/*
 * JAXB binding for one attribute description. Both fields are XML attributes: name is marked
 * required, while type is optional and null when absent.
 */
package com.velnonex.ibis.plugins.ldap.core.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AttributeDescription complex type: the name of an attribute and, as an
 * extension, its type (e.g. "binary" for attributes to be read as binary).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AttributeDescription")
public class AttributeDescription {

    @XmlAttribute(required = true)
    protected String name;
    /**
     * A plain string: nothing here limits it to known types such as binary.
     */
    @XmlAttribute
    protected String type;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }
}
