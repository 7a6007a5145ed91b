/*
 * Filters runtime data by a set of process ids, bound to XML through its fields.
 */
package com.velnonex.ibis.api.runtimedata;

import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public class RuntimeDataPIDListFilter extends RuntimeDataFilter {

    /**
     * The wrapper annotation nests the ids inside one enclosing element; because this is a set,
     * duplicate ids collapse to one.
     */
    @XmlElementWrapper
    private Set<Long> entries;

    public RuntimeDataPIDListFilter() {

    }

    public RuntimeDataPIDListFilter(final Set<Long> pidList) {
        this.entries = pidList;
    }

    public Set<Long> getEntries() {
        return entries;
    }

    public void setEntries(final Set<Long> entries) {
        this.entries = entries;
    }

    @Override
    public boolean isSet() {
        // A null set and an empty set both count as not set.
        return entries != null && !entries.isEmpty();
    }

    @Override
    public String toString() {
        // Labels the set as pidList even though the field is named entries.
        return "RuntimeDataPIDListFilter{" +
                "pidList=" + entries +
                '}';
    }
}
