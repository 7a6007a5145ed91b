/*
 * JAXB binding for a JSON object element. Its members appear as child elements, each of which may
 * be another object or an array, so nesting can go to any depth.
 */
package com.velnonex.ibis.plugins.json.types.generated;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlMixed;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for the complex type objectType of json.xsd: a JSON object with an optional name and mixed
 * content of the elements string, boolean, number, object, null and array.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "objectType", propOrder = {"content"})
public class ObjectType {

    // One list holds all six kinds, so the members keep their document order. Because required =
    // false on each reference, an object may have no members.
    @XmlElementRefs({
        @XmlElementRef(name = "string", type = JAXBElement.class, required = false),
        @XmlElementRef(name = "boolean", type = JAXBElement.class, required = false),
        @XmlElementRef(name = "number", type = JAXBElement.class, required = false),
        @XmlElementRef(name = "object", type = JAXBElement.class, required = false),
        @XmlElementRef(name = "null", type = JAXBElement.class, required = false),
        @XmlElementRef(name = "array", type = JAXBElement.class, required = false)
    })
    @XmlMixed
    protected List<Serializable> content;
    // Null when the element carries no name attribute.
    @XmlAttribute(name = "name")
    protected String name;

    /**
     * Gets the live list of the content: {@link String} for text and {@link JAXBElement} for elements.
     */
    public List<Serializable> getContent() {
        // Created on first access so that the getter never returns null. There is no setter, so
        // members are added to this same list.
        if (content == null) {
            content = new ArrayList<Serializable>();
        }
        return this.content;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }
}
