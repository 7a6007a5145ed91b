/*
 * Holds a pair of module ids (from and to) with an optional string id. Equality and hashing use
 * only the two ints, so watch points with different ids but the same pair are interchangeable in
 * list lookups such as contains and remove.
 */
package com.velnonex.ibis.configuration.workflowtool.links;

import java.io.Serializable;

public class WorkflowLinkDataWatchPoint implements Cloneable, Serializable {
    
    private String id;
    private int moduleIdFrom, moduleIdTo;

    public WorkflowLinkDataWatchPoint(int moduleIdFrom, int moduleIdTo) {
        this.id = null;
        this.moduleIdFrom = moduleIdFrom;
        this.moduleIdTo = moduleIdTo;
    }

    public WorkflowLinkDataWatchPoint(String workflowLinkDataWatchPointId,
            int moduleIdFrom, int moduleIdTo) {
        this.id = workflowLinkDataWatchPointId;
        this.moduleIdFrom = moduleIdFrom;
        this.moduleIdTo = moduleIdTo;
    }
    
    /**
     * Gets the (optional) ID of this watch point.
     * 
     * @return
     *            The ID of this watch point or null.
     */
    public String getId() {
        return id;
    }

    public int getModuleIdFrom() {
        return moduleIdFrom;
    }
    
    public int getModuleIdTo() {
        return moduleIdTo;
    }

    /**
     * The id is ignored, so a watch point loaded with an id equals a freshly built one that has
     * the same from and to.
     */
    @Override
    public boolean equals(Object otherWatchpointObject) {
        if (this == otherWatchpointObject) {
            return true;
        }
        if (!(otherWatchpointObject instanceof WorkflowLinkDataWatchPoint)) {
            return false;
        }
        WorkflowLinkDataWatchPoint otherWatchPoint = (WorkflowLinkDataWatchPoint) otherWatchpointObject;
        return this.moduleIdFrom == otherWatchPoint.getModuleIdFrom() 
               &&
               this.moduleIdTo == otherWatchPoint.getModuleIdTo();
    }
    
    /**
     * Combines the two ids in the same order as equals; for example, from 3 and to 5 gives 31*3+5
     * = 98.
     */
    @Override
    public int hashCode() {
        int result = moduleIdFrom;
        result = 31 * result + moduleIdTo;
        return result;
    }
    
    /**
     * Unlike equality, the clone keeps the id as well.
     */
    @Override
    public Object clone() {
        return new WorkflowLinkDataWatchPoint(this.id, this.moduleIdFrom, this.moduleIdTo);
    }
    
    @Override
    public String toString() {
        return "[id=" + id + ", from=" + moduleIdFrom + ", to=" + moduleIdTo + "]";
    }
    
}
