/*
 * Maps a Role element that carries only a name attribute and has no content.
 */
package com.velnonex.ibis.external.user;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A role of the process users.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Role", namespace = "velnonex.com/ibis/external/user")
public class Role {

    /**
     * Required by the schema, but setName does not check for null, so a missing name stays null.
     */
    @XmlAttribute(name = "name", required = true)
    protected String name;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }
}
