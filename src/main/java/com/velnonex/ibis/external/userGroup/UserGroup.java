/*
 * Maps a UserGroup element that carries only a name attribute and has no content.
 */
package com.velnonex.ibis.external.userGroup;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A group of process users.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UserGroup", namespace = "velnonex.com/ibis/external/userGroup")
public class UserGroup {

    /**
     * Required by the schema, yet setName accepts null, so a missing name stays null.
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
