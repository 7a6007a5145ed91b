/*
 * Mutable holder for two version limits, one for workflow data and one for module data. Each limit
 * starts at -1, and its setter accepts any int without checking it.
 */
package com.velnonex.ibis.server.cache.configuration;

public class CacheInMemoryLimitForEviction {

    private int workflowDataVersionLimit = -1;
    private int moduleDataVersionLimit = -1;

    public int getWorkflowDataVersionLimit() {
        return workflowDataVersionLimit;
    }

    public void setWorkflowDataVersionLimit(int workflowDataVersionLimit) {
        this.workflowDataVersionLimit = workflowDataVersionLimit;
    }

    public int getModuleDataVersionLimit() {
        return moduleDataVersionLimit;
    }

    public void setModuleDataVersionLimit(int moduleDataVersionLimit) {
        this.moduleDataVersionLimit = moduleDataVersionLimit;
    }
}
