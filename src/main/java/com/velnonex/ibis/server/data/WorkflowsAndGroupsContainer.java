/*
 * Keeps three in-memory maps: workflows keyed by their lower-cased workflow name, workflow groups
 * keyed by their group identifier as given, and global variable definitions keyed by the string
 * form of their variable name. The getters hand out the live maps and value views rather than
 * copies, so changes made by callers act on the container directly. Adding an entry under a key
 * that already exists replaces the earlier entry.
 */
package com.velnonex.ibis.server.data;

import com.velnonex.ibis.server.workflow.WorkflowName;
import com.velnonex.ibis.utils.workflow.variable.GlobalVariableDefinition;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Container class for a collection of workflow data objects and workflow group data objects.
 */
public class WorkflowsAndGroupsContainer {

  private final Map<String, WorkflowGroupData> workflowGroupDataMap = new HashMap<String, WorkflowGroupData>();
  private final Map<String, WorkflowData> workflowDataMap = new HashMap<String, WorkflowData>();
  private final Map<String, GlobalVariableDefinition> globalVariableDataMap = new HashMap<String, GlobalVariableDefinition>();

  public Map<String, WorkflowData> getWorkflowsMap() {
    return workflowDataMap;
  }

  public Collection<WorkflowData> getWorkflows() {
    return workflowDataMap.values();
  }

  public void addWorkflow(WorkflowData workflowData) {
    // The key is lower-cased so that lookup, removal and rename ignore case; adding a second
    // workflow whose name differs only in case replaces the first one.
    workflowDataMap.put(workflowData.getWorkflowName().toLowerCase(), workflowData);
  }

  public WorkflowData removeWorkflow(String workflowName) {
    return workflowDataMap.remove(workflowName.toLowerCase());
  }

  public void addWorkflows(Collection<WorkflowData> workflowsToAdd) {
    for(WorkflowData workflowData : workflowsToAdd) {
      this.addWorkflow(workflowData);
    }
  }

  public WorkflowData getWorkflow(String workflowName) {
    // The given name is lower-cased the same way, so "Billing" and "billing" find the same entry.
    return workflowDataMap.get(workflowName.toLowerCase());
  }

  public void renameWorkflow(String oldWorkflowName, String newWorkflowName) {
    // The entry must be removed before renaming because its key comes from the old name; re-adding
    // then stores it under the lower-cased new name. An unknown old name leaves the container
    // unchanged.
    WorkflowData workflow = removeWorkflow(oldWorkflowName);
    if (workflow == null) {
      return;
    }
    workflow.setWorkflowName(new WorkflowName(newWorkflowName));
    addWorkflow(workflow);
  }

  public Map<String, WorkflowGroupData> getWorkflowGroupsMap() {
    return workflowGroupDataMap;
  }

  public Collection<WorkflowGroupData> getWorkflowGroups() {
    return workflowGroupDataMap.values();
  }

  public void addWorkflowGroup(WorkflowGroupData wfGroupData) {
    // Group identifiers are used as keys unchanged, so unlike workflow lookup, group lookup is
    // case-sensitive.
    workflowGroupDataMap.put(wfGroupData.getWorkflowGroupIdentifier(), wfGroupData);
  }

  public void addWorkflowGroups(Collection<WorkflowGroupData> wfGroupsToAdd) {
    for(WorkflowGroupData workflowGroupData : wfGroupsToAdd) {
      this.addWorkflowGroup(workflowGroupData);
    }
  }

  public void removeAllWorkflowGroups() {
    workflowGroupDataMap.clear();
  }

  public WorkflowGroupData getWorkflowGroup(String workflowGroupIdentifier) {
    return workflowGroupDataMap.get(workflowGroupIdentifier);
  }

  /**
   *
   * @return Get global variable data map
   */
  public Map<String, GlobalVariableDefinition> getGlobalVariableDataMap() {
    return globalVariableDataMap;
  }

  /**
   *
   * @return Get global variable data collection
   */
  public Collection<GlobalVariableDefinition> getGlobalVariables() {
    return globalVariableDataMap.values();
  }


  /**
   * add global variables
   *
   * @param globalVariableDefinitionList
   */
  public void addGlobalVariables(List<GlobalVariableDefinition> globalVariableDefinitionList) {
    // A null or empty list is ignored and null entries are skipped; a later definition with the
    // same name string overwrites an earlier one.
    if (globalVariableDefinitionList != null && globalVariableDefinitionList.size() > 0) {
      for (GlobalVariableDefinition globalVariableDefinition: globalVariableDefinitionList) {
        if (globalVariableDefinition != null) {
          this.globalVariableDataMap.put(globalVariableDefinition.getGlobalVariableName().toString(), globalVariableDefinition);
        }
      }
    }
  }

  public boolean isEmpty() {
    // Returns true only when all three maps are empty.
    return workflowDataMap.isEmpty() && workflowGroupDataMap.isEmpty() && globalVariableDataMap.isEmpty();
  }
}
