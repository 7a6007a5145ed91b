/*
 * JAXB binding for a Metadata root element holding a list of Property children and an optional
 * version attribute, with both fields bound directly.
 */
package com.velnonex.ibis.external.userGroup;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "property"
})
@XmlRootElement(name = "Metadata")
public class Metadata {

    @XmlElement(name = "Property")
    protected List<Property> property;
    // The attribute is qualified with the base namespace, so an unqualified version attribute does
    // not bind here; it stays null when absent.
    @XmlAttribute(name = "version", namespace = "velnonex.com/ibis/external/base")
    protected String version;

    // Creates the list on first call and returns the live list, so callers add entries to it; an
    // element without Property children gives an empty list, never null.
    public List<Property> getProperty() {
        if (property == null) {
            property = new ArrayList<Property>();
        }
        return this.property;
    }


    public String getVersion() {
        return version;
    }


    public void setVersion(String value) {
        this.version = value;
    }

}
