/*
 * Filters runtime data by a list of value filters, bound to XML by JAXB.
 */
package com.velnonex.ibis.api.runtimedata;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RuntimeDataListFilter extends RuntimeDataFilter {

    @XmlElement
    private List<RuntimeDataValueFilter> listRuntimeDataValueFilter;

    public RuntimeDataListFilter() {

    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes to that list show through.
     */
    public RuntimeDataListFilter(List<RuntimeDataValueFilter> listRuntimeDataValueFilter) {
        this.listRuntimeDataValueFilter = listRuntimeDataValueFilter;
    }

    public List<RuntimeDataValueFilter> getListRuntimeDataValueFilter() {
        return listRuntimeDataValueFilter;
    }

    @Override
    public boolean isSet() {
        // False for both a null and an empty list.
        return listRuntimeDataValueFilter != null && !listRuntimeDataValueFilter.isEmpty();
    }
}
