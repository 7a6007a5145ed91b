/*
 * Maps the version attribute of an XML element to a single string field, which the XML binding
 * reads and writes directly, as do the getter and setter.
 */
package com.velnonex.ibis.benchmark.report.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * The version of the tested server (element ISVersion, attribute version).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ISVersion_Type")
public class ISVersionType {

    /**
     * Stays null when the attribute is absent from the XML that was read.
     */
    @XmlAttribute(name = "version")
    protected String version;

    public String getVersion() {
        return version;
    }

    public void setVersion(String value) {
        this.version = value;
    }
}
