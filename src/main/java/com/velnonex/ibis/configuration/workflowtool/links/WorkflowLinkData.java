package com.velnonex.ibis.configuration.workflowtool.links;

import com.velnonex.ibis.utils.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a link to other workflows with an optional list of 
 * {@link WorkflowLinkDataWatchPoint}s to specify via and end point 
 * options for the workflow link.
 *  
 */
public class WorkflowLinkData implements Cloneable, Serializable {

    /**
     * id is null when the two-argument constructor is used. equals is not overridden, so two
     * instances with the same data are still different objects.
     */
    private String id,
                   workflowName,
                   workflowType;

    /**
     * Null until the first add or set. Null and empty both mean there are no watch points.
     */
    private List<WorkflowLinkDataWatchPoint> watchPoints;

    /**
     * Constructor for {@link WorkflowLinkData}.
     * 
     * @param workflowName
     *            The name of the target workflow.
     *            
     * @param workflowType
     *            The type of the target workflow.
     */
    public WorkflowLinkData(String workflowName, String workflowType) {
        this.id = null;
        this.workflowName = workflowName;
        this.workflowType = workflowType;
    }

    /**
     * Constructor for {@link WorkflowLinkData}.
     * 
     * @param workflowLinkId
     *            The ID of this workflow link data.
     *            
     * @param workflowName
     *            The name of the target workflow.
     *            
     * @param workflowType
     *            The type of the target workflow.
     */
    public WorkflowLinkData(String workflowLinkId, String workflowName, String workflowType) {
        this.id = workflowLinkId;
        this.workflowName = workflowName;
        this.workflowType = workflowType;
    }

    /**
     * Creates an instance of this class with an initial watchpoint. 
     * 
     * @param workflowName
     *            The name of the target workflow.
     *            
     * @param workflowType
     *            The type of the target workflow.
     * 
     */
    public static WorkflowLinkData createWithWatchpoint(String workflowName, String workflowType, String fromId, String toId) {
        // Both ids must parse as ints of 0 or more, or the link comes back without a watch point.
        // For example "3" and "-1", or "3" and null, give none, because Integer.parseInt(null)
        // throws NumberFormatException.
        WorkflowLinkData wld = new WorkflowLinkData(workflowName, workflowType);
        try {
            int from = Integer.parseInt(fromId);
            int to = Integer.parseInt(toId);
            if (from > -1 && to > -1) {
                wld.addWatchPoint(new WorkflowLinkDataWatchPoint(from, to));
            }
        } catch (NumberFormatException ignore) { /* ignore */ }
        return wld;
    }

    /**
     * Gets the (optional) ID of this workflow link data.
     * 
     * @return The ID of this workflow link data or null.
     */
    public String getId() {
        return id;
    }

    /**
     * Gets the targetworkflow's name.
     * @return
     *          The targetworkflow's name.
     */
    public String getWorkflowName() {
        return workflowName;
    }

    /**
     * Sets the targetworkflow's name.
     */
    public void setWorkflowName(String workflowName) {
        this.workflowName = workflowName;
    }

    /**
     * Gets the targetworkflow's type.
     * @return
     *          The targetworkflow's type.
     */
    public String getWorkflowType() {
        return workflowType;
    }
    
    /**
     * Sets the targetworkflow's type.
     */
    public void setWorkflowType(String workflowType) {
        this.workflowType = workflowType;
    }

    /**
     * Returns whether this workflow link is of any type specified in the 
     * parameters.
     *
     * @return true, if this workflow link is of any type specified in the 
     *      parameters, false otherwise.
     */
    public boolean isWorkflowType(String... workflowTypes) {
        return StringUtil.isOneOf(workflowType, workflowTypes);
    }

    /**
     * Returns whether or not this object contains watchpoints.
     */
    public boolean containsWatchPoints() {
        return watchPoints != null && !watchPoints.isEmpty();
    }
    
    /**
     * Returns whether there exists a watchpoint with the specified data.
     */
    public boolean existsWatchPoint(int moduleIdFrom, int moduleIdTo) {
        // Matches on the from/to pair only, the same fields that WorkflowLinkDataWatchPoint.equals
        // uses.
        if (watchPoints != null) {
            for (WorkflowLinkDataWatchPoint watchPoint : watchPoints) {
                if (watchPoint.getModuleIdFrom() == moduleIdFrom && watchPoint.getModuleIdTo() == moduleIdTo) {
            		return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Set a new list of watchpoints. Replaces any existing watchpoints or
     * adds list elements as watchpoints if none has been set earlier.
     *
     * @param newWatchPoints list of watchpoints to be added or set
     */
    public void setWatchPoints(List<WorkflowLinkDataWatchPoint> newWatchPoints) {
        // newWatchPoints must not be null. When none exist yet, the list is copied as given,
        // duplicates included. Otherwise existing instances equal to a new one are kept with their
        // ids, the rest are dropped, and only unseen new points are appended. A new point given
        // twice is therefore added once.
        if (!containsWatchPoints()) {
            watchPoints = new ArrayList<>(newWatchPoints);
        } else {
            // Walks backwards so removing an entry does not shift the indices still to be visited.
            for (int index = watchPoints.size()-1; index >= 0; index--) {
                WorkflowLinkDataWatchPoint oldWatchPoint = watchPoints.get(index);
                if (!newWatchPoints.contains(oldWatchPoint)) {
                    watchPoints.remove(index);
                }
            }
            for (WorkflowLinkDataWatchPoint newWatchPoint : newWatchPoints) {
                if (!watchPoints.contains(newWatchPoint)) {
                    watchPoints.add(newWatchPoint);
                }
            }
        }
    }

    /**
     * Adds the given {@link WorkflowLinkDataWatchPoint} to the list of 
     * watch points and creates the list if necessary. 
     * 
     * @param watchPoint
     *        The watch point as {@link WorkflowLinkDataWatchPoint} to add.
     */
    public void addWatchPoint(WorkflowLinkDataWatchPoint watchPoint) {
        // Duplicates are not checked.
        if (watchPoints == null) {
            watchPoints = new ArrayList<>();
        }
        watchPoints.add(watchPoint);
    }

    /**
     * Removes the given {@link WorkflowLinkDataWatchPoint} from the list
     * of watch points.
     * 
     * @param watchPoint
     *        The watch point as {@link WorkflowLinkDataWatchPoint} to remove.
     */
    public void removeWatchPoint(WorkflowLinkDataWatchPoint watchPoint) {
        // Searches from the end and removes only the last equal entry. Earlier duplicates stay.
        if (watchPoint != null && watchPoints != null) {
            int index = watchPoints.size() - 1;
            while (index >= 0) {
                if (watchPoint.equals(watchPoints.get(index))) {
                    watchPoints.remove(index);
                    break;
                }
                index--;
            }
        }
    }

    /**
     * Removes a {@link WorkflowLinkDataWatchPoint} which matches the 
     * specified parameters. 
     * 
     * @param moduleIdFrom
     *            The ID of the module to start the link from. 
     * @param moduleIdTo
     *            The ID of the module to link to.
     */
    public void removeWatchPoint(int moduleIdFrom, int moduleIdTo) {
        // Same as above, matching on the module ids: only the last matching entry is removed.
        if (watchPoints != null) {
            int index = watchPoints.size() - 1;
            while (index >= 0) {
                WorkflowLinkDataWatchPoint watchPoint = watchPoints.get(index);
                if (watchPoint.getModuleIdFrom() == moduleIdFrom && watchPoint.getModuleIdTo() == moduleIdTo) {
                    watchPoints.remove(index);
            		break;
                }
                index--;
            }
        }
    }

    /**
     * Removes the list of watch points.
     * 
     * @see #watchPoints
     */
    public void removeAllWatchPoints() {
        // Leaves an empty list rather than null. containsWatchPoints() then returns false while
        // getWatchPoints() returns a non-null list.
        if (watchPoints != null) {
            watchPoints.clear();
        }
    }
    
    /**
     * Returns the list of {@link WorkflowLinkDataWatchPoint}s.
     * 
     * @see #watchPoints
     */
    public List<WorkflowLinkDataWatchPoint> getWatchPoints() {
        // Returns the internal list itself, or null.
        return watchPoints;
    }

    @Override
    public Object clone() {
        // Watch points are cloned one by one, ids included. An empty list in the original becomes
        // null in the clone, because addWatchPoint is never called.
        WorkflowLinkData clone = new WorkflowLinkData(this.id, this.workflowName, this.workflowType);
        if (watchPoints != null) {
            for (WorkflowLinkDataWatchPoint workflowLinkDataWatchPoint : watchPoints) {
                clone.addWatchPoint((WorkflowLinkDataWatchPoint) workflowLinkDataWatchPoint.clone());
            }
        }
        return clone;
    }

    @Override
    public String toString() {
        return "[id="+ id + ", workflowName=" + workflowName + ", workflowType=" + workflowType + ", watchPoints="+watchPoints + "]";
    }

}
