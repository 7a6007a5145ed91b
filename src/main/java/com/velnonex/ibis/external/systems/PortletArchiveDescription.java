/*
 * Serializable value object. The context name is fixed at construction, and the metadata map is
 * attached later through the setter.
 */
package com.velnonex.ibis.external.systems;

import java.io.Serializable;
import java.util.Map;

/**
 * Describes a portlet archive (web application) that is deployed or to be deployed to a portal:
 * its context name and the deployment metadata (key to values).
 */
public class PortletArchiveDescription implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String contextName;

    /**
     * Null until setMetaData is called. The map is stored and returned as given, so later changes
     * by the caller show through. Serializing the object needs a serializable map.
     */
    private Map<String, String[]> metaData;

    public PortletArchiveDescription(String contextName) {
        this.contextName = contextName;
    }

    public String getContextName() {
        return contextName;
    }

    public Map<String, String[]> getMetaData() {
        return metaData;
    }

    public void setMetaData(Map<String, String[]> metaData) {
        this.metaData = metaData;
    }
}
