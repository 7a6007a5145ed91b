/*
 * Immutable event payload naming an updated module and whether the update started in this toolset.
 */
package com.velnonex.ibis.configuration.module;

public class ModuleUpdatedEventData {

    private String moduleName;
    private boolean fromThisToolsetInitiated;

    public ModuleUpdatedEventData(String moduleName, boolean fromThisToolsetInitiated) {
        this.moduleName = moduleName;
        this.fromThisToolsetInitiated = fromThisToolsetInitiated;
    }

    public String getModuleName() {
        return moduleName;
    }

    public boolean isFromThisToolsetInitiated() {
        return fromThisToolsetInitiated;
    }
}
