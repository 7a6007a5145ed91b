/*
 * Holds one row of the existing-resources table. The module and workflow names are fixed at
 * construction, while the URI template, allowed methods and auth flag are read from the given
 * connector properties on every call, so they follow later changes to that properties object; a
 * missing key gives an empty string or false.
 */
package com.velnonex.ibis.plugins.rest.ui;

import com.velnonex.ibis.plugins.rest.RESTConnectorProperties;

public class ExistingResourcesTableRow {

    private final String workflowName;

    private final String moduleName;

    private final RESTConnectorProperties properties;

    public ExistingResourcesTableRow(String moduleName, String workflowName, RESTConnectorProperties properties) {
        this.moduleName = moduleName;
        this.workflowName = workflowName;
        this.properties = properties;
    }

    public String getWorkflowName() {
        return workflowName;
    }

    public String getModuleName() {
        return moduleName;
    }

    public String getURITemplate() {
        return properties.getProperty("URITemplate", "");
    }

    public boolean isAuthRequired() {
        return properties.getBoolProperty("AuthRequired", false);
    }

    public String getAllowedMethods() {
        return properties.getProperty("AllowedMethods", "");
    }
}
