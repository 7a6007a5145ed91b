package com.velnonex.ibis.configuration.module;

/**
 * Describe properties of module deleted events.
 * 
 *
 */
public class ModuleDeletedEventData {

    /**
     * fromThisToolsetInitiated separates deletions started by this toolset instance from deletions
     * started elsewhere. Both fields are fixed once the event is created.
     */
    private String moduleName;
    private boolean fromThisToolsetInitiated;

    /**
     * Create module deleted event data.
     * 
     * @param moduleName
     *            name of deleted module
     * @param fromThisToolsetInitiated
     *            true if module was deleted from this toolset instance
     */
    public ModuleDeletedEventData(String moduleName, boolean fromThisToolsetInitiated) {
        this.moduleName = moduleName;
        this.fromThisToolsetInitiated = fromThisToolsetInitiated;
    }

    /**
     * @return name of deleted module
     */
    public String getModuleName() {
        return moduleName;
    }

    /**
     * @return true if module was deleted from this toolset instance
     */
    public boolean isFromThisToolsetInitiated() {
        return fromThisToolsetInitiated;
    }
}
