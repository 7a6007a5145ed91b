/*
 * Binds an AttributeDescriptions element to a list of AttributeDescription entries, which callers
 * read and change through the live list the getter returns.
 */
package com.velnonex.ibis.plugins.ldap.core.data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for AttributeDescriptions complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AttributeDescriptions", propOrder = {
    "attribute"
})
public class AttributeDescriptions {

    // Filled by JAXB through field access, and stays null until then or until the first getter
    // call.
    protected List<AttributeDescription> attribute;

    /**
     * Gets the value of the attribute property.
     */
    public List<AttributeDescription> getAttribute() {
        // Creating the list on first use means the getter never returns null, even when no entries
        // were bound.
        if (attribute == null) {
            attribute = new ArrayList<AttributeDescription>();
        }
        return this.attribute;
    }
}
