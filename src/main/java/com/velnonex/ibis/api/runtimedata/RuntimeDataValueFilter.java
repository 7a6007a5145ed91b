/*
 * Holds one field name and its accepted values, bound to XML element by element through direct
 * field access. The no-argument constructor serves the XML binding; the two-argument one is for
 * callers that build a filter in code.
 */
package com.velnonex.ibis.api.runtimedata;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * Filters runtime data by the values of one user defined field (workflow variable).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RuntimeDataValueFilter {

    @XmlElement
    private String name;

    @XmlElement
    private List<String> values;

    public RuntimeDataValueFilter() {

    }

    /**
     * The list is stored by reference, so later changes the caller makes to it show through
     * getValues.
     */
    public RuntimeDataValueFilter(String name, List<String> values) {
        this.name = name;
        this.values = values;
    }

    public String getName() {
        return name;
    }

    public List<String> getValues() {
        return values;
    }
}
