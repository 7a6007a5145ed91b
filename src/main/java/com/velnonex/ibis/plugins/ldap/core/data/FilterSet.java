/*
 * Holds the operands of an and or or filter as JAXB elements, one list for all kinds. Since and,
 * or and not can themselves appear among the entries, filters nest, and a reader handles each
 * entry by switching on its element's local name.
 */
package com.velnonex.ibis.plugins.ldap.core.data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for FilterSet complex type: the operands of an and/or filter, in document order.
 * Each entry is an element of the FilterGroup (and, or, not, equalityMatch, substrings,
 * greaterOrEqual, lessOrEqual, present, approxMatch, extensibleMatch); its name tells the kind.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FilterSet", propOrder = { "filterGroup" })
public class FilterSet {

    // One list for all ten kinds keeps the operands in the order they were written. All references
    // use the namespace ObjectFactory.DSML_NS, and because each has required = false, the list may
    // be empty.
    @XmlElementRefs({
        @XmlElementRef(name = "and", namespace = ObjectFactory.DSML_NS, type = JAXBElement.class, required = false),
        @XmlElementRef(name = "or", namespace = ObjectFactory.DSML_NS, type = JAXBElement.class, required = false),
        @XmlElementRef(name = "not", namespace = ObjectFactory.DSML_NS, type = JAXBElement.class, required = false),
        @XmlElementRef(name = "equalityMatch", namespace = ObjectFactory.DSML_NS, type = JAXBElement.class, required = false),
        @XmlElementRef(name = "substrings", namespace = ObjectFactory.DSML_NS, type = JAXBElement.class, required = false),
        @XmlElementRef(name = "greaterOrEqual", namespace = ObjectFactory.DSML_NS, type = JAXBElement.class, required = false),
        @XmlElementRef(name = "lessOrEqual", namespace = ObjectFactory.DSML_NS, type = JAXBElement.class, required = false),
        @XmlElementRef(name = "present", namespace = ObjectFactory.DSML_NS, type = JAXBElement.class, required = false),
        @XmlElementRef(name = "approxMatch", namespace = ObjectFactory.DSML_NS, type = JAXBElement.class, required = false),
        @XmlElementRef(name = "extensibleMatch", namespace = ObjectFactory.DSML_NS, type = JAXBElement.class, required = false)
    })
    protected List<JAXBElement<?>> filterGroup;

    /**
     * Gets the live list of the filter group elements.
     */
    public List<JAXBElement<?>> getFilterGroup() {
        // Created on first access so that callers can add operands without a null check. There is
        // no setter, so building a filter means adding to this list; for example, an and of two
        // conditions gets two entries.
        if (filterGroup == null) {
            filterGroup = new ArrayList<JAXBElement<?>>();
        }
        return this.filterGroup;
    }
}
