/*
 * Request message that names one configuration property to read from a node. The name travels as
 * the propertyName attribute of the GetNodeConfigurationProperty element, next to whatever the
 * base class adds.
 */
package com.velnonex.ibis.server.cluster.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Asks for one property of a node's configuration; the NodeName comes from the base class.
 */
@XmlRootElement(name = "GetNodeConfigurationProperty")
@XmlAccessorType(XmlAccessType.FIELD)
public class GetNodeConfigurationPropertyRequest extends AbstractNodeRequest {

    /**
     * A null name leaves the attribute out of the XML.
     */
    @XmlAttribute(name = "propertyName")
    private String propertyName;

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }
}
