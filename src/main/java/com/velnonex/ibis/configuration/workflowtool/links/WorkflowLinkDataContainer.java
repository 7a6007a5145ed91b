package com.velnonex.ibis.configuration.workflowtool.links;

import com.velnonex.ibis.utils.DeepCopy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * This class represents a container for keeping {@link WorkflowLinkData}s
 * of the same workflow. Used for keeping all workflow links of one workflow.
 */
public class WorkflowLinkDataContainer implements Cloneable, Serializable {

    /**
     * Keyed by target workflow name, compared and sorted ignoring case, so "Order" and "order" are
     * the same entry. Null until the first add.
     */
    private SortedMap<String, WorkflowLinkData> workflowLinkDatas = null;

    public boolean hasWorkflowLinks() {
        return workflowLinkDatas != null && !workflowLinkDatas.isEmpty();
    }

    public int getWorkflowLinksCount() {
        return workflowLinkDatas == null ? 0 : workflowLinkDatas.size();
    }
    
    /**
     * Returns the amount of of links counted with existence of link datas in the
     * {@code workflowLinkDatas} of the given {@code WorkflowLinkData.workFlowType}.
     * 
     * @param workFlowType
     *        The type of the target workflow as String.
     */
    public int getWorkflowTypeLinksCount(final String workFlowType) {
        // workFlowType must not be null once any link exists, since its equalsIgnoreCase is
        // called.
        int linkCount = 0;
        
        if (workflowLinkDatas == null) {
            return linkCount;
        }

        List<WorkflowLinkData> workflowlinkdataList = new ArrayList<>(workflowLinkDatas.values());
        // The loop stops at the first match, so the result is only ever 0 or 1. Three links of
        // type "bpd" still give 1.
        for (WorkflowLinkData workflowLinkData : workflowlinkdataList) {
            if (workFlowType.equalsIgnoreCase(workflowLinkData.getWorkflowType())) {
                linkCount++;
                break;
            }
        }
        return linkCount;
    }
    
    /**
     * Checks whether the given workflow name is set as name of 
     * target workflow in one of the {@link WorkflowLinkData}
     * objects of this container.
     *
     * @param workflowName
     *            The workflow name to check for.
     *            
     * @return true, if the workflow name is already used as target 
     *         workflow name, false otherwise.
     */
    public boolean containsWorkflowLink(String workflowName) {
        // The name is matched ignoring case.
        return workflowLinkDatas != null && workflowName != null
                && workflowLinkDatas.containsKey(workflowName);
    }

    /**
     * Checks whether target name of the given {@link WorkflowLinkData} is already used
     * by a diferent {@link WorkflowLinkData} of this container's list of 
     * {@link WorkflowLinkData}s.
     *
     * @param workflowLinkData
     *            The {@link WorkflowLinkData} to check for.
     *            
     * @return true, if the targetname of workflowLinkData does already exist, 
     *         false otherwise.
     */
    public boolean containsWorkflowLinkData(WorkflowLinkData workflowLinkData) {
        // Only the target name is compared, ignoring case. Type and watch points play no part.
        return this.workflowLinkDatas != null && workflowLinkData != null
                && workflowLinkDatas.containsKey(workflowLinkData.getWorkflowName());
    }

    /**
     * Adds the given {@link WorkflowLinkData} object, replacing any
     * {@link WorkflowLinkData} with the same target name.
     */
    public void addWorkflowLinkData(WorkflowLinkData workflowLinkData) {
        // Links without a target name are dropped silently.
        if (workflowLinkData == null || workflowLinkData.getWorkflowName() == null) {
            return;
        }

        if (workflowLinkDatas == null) {
            workflowLinkDatas = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        }
        
        // A link whose name equals an existing one, ignoring case, replaces it.
        workflowLinkDatas.put(workflowLinkData.getWorkflowName(), workflowLinkData);
    }

    /**
     * Removes the given {@link WorkflowLinkData}.
     * 
     * @param workflowLinkData
     *            The {@link WorkflowLinkData} to remove.
     */
    public void removeWorkflowLinkData(WorkflowLinkData workflowLinkData) {
        if (workflowLinkData == null || workflowLinkDatas == null) {
            return;
        }
        // Removes whatever entry has the same name ignoring case, even if it is a different
        // object.
        workflowLinkDatas.remove(workflowLinkData.getWorkflowName());
    }

    /**
     * Gets an iterator for the {@link WorkflowLinkData}s within 
     * this container.
     */
    public WorkflowLinkDataIterator getWorkflowLinkDataIterator() {
        // Null if nothing was ever added. After all entries are removed, an empty iterator is
        // returned instead.
        if (workflowLinkDatas == null) {
            return null;
        }
        // The iterator works on a snapshot, so its remove() does not change this container.
        return new WorkflowLinkDataIterator(workflowLinkDatas.values());
    }

    @Override
    public Object clone() {
        WorkflowLinkDataContainer clone = new WorkflowLinkDataContainer();
        clone.workflowLinkDatas = workflowLinkDatas == null ? null : DeepCopy.copy(workflowLinkDatas);
        return clone;
    }

}
