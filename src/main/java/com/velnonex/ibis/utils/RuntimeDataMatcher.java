/*
 * Decides whether a set of runtime properties passes a list filter. An unset filter lets
 * everything through; otherwise every value filter must match. A value filter matches when its
 * named property is a StringProperty whose string value equals one of the filter's values.
 */
package com.velnonex.ibis.utils;

import com.velnonex.ibis.api.runtimedata.RuntimeDataListFilter;
import com.velnonex.ibis.api.runtimedata.RuntimeDataValueFilter;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Matcher which matches runtime data properties with a RuntimeDataListFilter
 *
 */
public class RuntimeDataMatcher {

    private final boolean isSet;
    private List<RuntimeDataValueFilter> listRuntimeDataValueFilter = new LinkedList<>();

    public RuntimeDataMatcher(RuntimeDataListFilter filter) {
        isSet = filter.isSet();
        listRuntimeDataValueFilter = filter.getListRuntimeDataValueFilter();
    }

    /**
     * 
     * @param propHandler
     *            the propHandler with the currently set properties
     * @return false if any filter could not be matched
     */
    public boolean matches(IBISPropertyHandler propHandler) {
        if (!isSet) {
            return true;
        }

        // An empty filter list on a set filter matches everything.
        for (RuntimeDataValueFilter runtimeDataValueFilter : listRuntimeDataValueFilter) {
            if (!isFilterMatching(propHandler, runtimeDataValueFilter))
                return false;
        }
        return true;
    }

    private boolean isFilterMatching(IBISPropertyHandler propHandler, RuntimeDataValueFilter runtimeDataValueFilter) {
        IBISProperty property = propHandler.get(runtimeDataValueFilter.getName());
        // A property that is not a StringProperty, including a null result from get, fails the
        // filter.
        if(property instanceof StringProperty) {
            return isFilterContainsValue(runtimeDataValueFilter, property);
        }
        return false;
    }

    private boolean isFilterContainsValue(RuntimeDataValueFilter runtimeDataValueFilter, IBISProperty property) {
        for (String value : runtimeDataValueFilter.getValues()) {
            // StringUtils.equals treats two nulls as equal, so a null filter value matches a
            // property whose string value is null.
            if (StringUtils.equals(property.getStringValue(), value))
                return true;
        }
        return false;
    }

}
