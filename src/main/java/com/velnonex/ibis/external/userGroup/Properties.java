/*
 * JAXB binding for a Properties root element shaped like Metadata: a lazily created Property list
 * and a version attribute qualified in the base namespace.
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
@XmlRootElement(name = "Properties")
public class Properties {

    @XmlElement(name = "Property")
    protected List<Property> property;
    @XmlAttribute(name = "version", namespace = "velnonex.com/ibis/external/base")
    protected String version;

    // Creates the list when it is null and returns it directly, so unmarshalled entries and
    // entries added by callers share one list; the result is never null.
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
