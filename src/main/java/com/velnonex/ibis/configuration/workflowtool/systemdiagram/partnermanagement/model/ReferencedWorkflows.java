/*
 * Keeps the ordered list of workflow references for one partner and converts it to and from the
 * partner map's "ReferencedTWFs" list property. Each list entry is a "ReferencedTWF" map that
 * ReferencedWorkflow reads or fills. Lookup and removal compare only the referenceable workflow
 * id.
 */
package com.velnonex.ibis.configuration.workflowtool.systemdiagram.partnermanagement.model;

import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.util.ArrayList;
import java.util.List;

public class ReferencedWorkflows {
    private final List<ReferencedWorkflow> referencedWorkflows = new ArrayList<ReferencedWorkflow>(1);

    /**
     * Appends to whatever is already held and does not clear first, so calling this twice on the
     * same map duplicates the entries. List items that are not maps are skipped silently.
     */
    public void setValuesFrom(MapProperty partnerMap) {
        if (partnerMap != null && partnerMap.containsProperty("ReferencedTWFs")) {
            ListProperty referencedTWFsProperty = (ListProperty) partnerMap.get("ReferencedTWFs");
            if (referencedTWFsProperty != null) {
                IBISProperty[] referencedTWFsProperties = referencedTWFsProperty.getPropertyArray();
                for (IBISProperty referencedTWFIBISProperty : referencedTWFsProperties) {
                    if (referencedTWFIBISProperty instanceof  MapProperty) {
                        addReferencedWorkflow(new ReferencedWorkflow((MapProperty)referencedTWFIBISProperty));
                    }
                }
            }
        }
    }

    /**
     * When the list is empty nothing is written, so an existing "ReferencedTWFs" property in
     * partnerMap is left untouched rather than removed.
     */
    public void setValuesTo(MapProperty partnerMap) {
        if (!isEmpty()) {
            ListProperty referencedTWFsProperty = new ListProperty("ReferencedTWFs");
            for (ReferencedWorkflow referencedWorkflowSettings : referencedWorkflows) {
                MapProperty referencedTWFSettingsProperty = new MapProperty("ReferencedTWF");
                referencedWorkflowSettings.setValuesTo(referencedTWFSettingsProperty);

                referencedTWFsProperty.addProperty(referencedTWFSettingsProperty);
            }
            partnerMap.setProperty(referencedTWFsProperty);
        }
    }

    public boolean isEmpty() {
        return referencedWorkflows.isEmpty();
    }

    public void addReferencedWorkflow(ReferencedWorkflow referencedTWFSettings) {
        referencedWorkflows.add(referencedTWFSettings);
    }

    /**
     * Returns the internal list itself, so adds or removals made through it change this object
     * directly.
     */
    public List<ReferencedWorkflow> getAll() {
        return referencedWorkflows;
    }

    public boolean isConfigured(ReferencableWorkflow referencableWorkflow) {
        if (!isEmpty()) {
            for (ReferencedWorkflow referencedWorkflow : referencedWorkflows) {
                if (referencedWorkflow.getReferenceableTWFId() == referencableWorkflow.getId()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes only the first entry with a matching id and returns at once, which also keeps the
     * loop from continuing over the modified list. With duplicate ids, later copies remain.
     */
    public boolean deleteWorkflowReference(int referencableWorkflowId) {
        if (!isEmpty()) {
            for (ReferencedWorkflow referencedWorkflow : referencedWorkflows) {
                if (referencedWorkflow.getReferenceableTWFId() == referencableWorkflowId) {
                    referencedWorkflows.remove(referencedWorkflow);
                    return true;
                }
            }
        }
        return false;
    }

}
