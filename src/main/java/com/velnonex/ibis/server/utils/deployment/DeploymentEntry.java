/*
 * JAXB-bound element that holds a name and a location, both read from attributes of Entry. It has
 * no setters, so the values arrive only through unmarshalling.
 */
package com.velnonex.ibis.server.utils.deployment;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One "Entry" of the DeployInformation XML: a workflow, module or repository object by name, and
 * its location, the user of a module or workflow or the owner of a repository object.
 */
@XmlRootElement(name = "Entry")
@XmlAccessorType(XmlAccessType.FIELD)
public class DeploymentEntry
{
    @XmlAttribute
    private String name;

    @XmlAttribute
    private String location;

    public String getName()
    {
        return name;
    }

    public String getLocation()
    {
        return location;
    }

    /**
     * Shows both attributes, printing null for any attribute the XML lacked.
     */
    @Override
    public String toString() {
        return "DeploymentEntry [name=" + name + ", location=" + location + "]";
    }
}
