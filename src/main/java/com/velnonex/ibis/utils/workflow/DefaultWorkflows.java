/*
 * Registry of workflows and workflow groups. Each workflow is indexed by id and by unique id, and
 * both maps are written and cleared together. Groups are keyed by name and workflow type together,
 * so two groups may share a name when their types differ. addWorkflowGroup returns the existing
 * group for a known pair. Group keys come from the group's current name and type, so renaming a
 * group needs updateWorkflowGroup to move its entry.
 */
package com.velnonex.ibis.utils.workflow;

import com.velnonex.ibis.configuration.utils.TranslatableText;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultWorkflows implements I_Workflows {

	private final Map<String, I_Workflow> workflowsByName = new HashMap<String, I_Workflow>();
	private final Map<WorkflowUID, I_Workflow> workflowsByUID = new HashMap<WorkflowUID, I_Workflow>();
	private final Map<WorkflowGroupsMapKey, I_WorkflowGroup> groups = new HashMap<WorkflowGroupsMapKey, I_WorkflowGroup>();


	public DefaultWorkflows() {
		super();
	}


	public I_Workflow addWorkflow(WorkflowUID workflowUID, String name, String type) {
		I_Workflow wf = new DefaultWorkflow(workflowUID, name);
		wf.setType(type);
		// A later workflow with the same id or unique id replaces the earlier one in that map.
		this.workflowsByName.put(wf.getId(), wf);
		this.workflowsByUID.put(wf.getUId(), wf);
		return wf;
	}

	
	public void addFreeWorkflow(I_Workflow workflow) throws VelnonexException {
		if(workflow == null) {return;}
		// A workflow object that is already registered is left unchanged.
		if(this.workflowsByName.containsValue(workflow)) {return;}
		if(workflow.getGroup() == null) { 
			throw new VelnonexException("IErrorIncludingMessage", "WorkflowGroup missing for workflow what should be added");
		}
		// Swaps the workflow's own group for the registry's group with the same name and type,
		// creating it if needed, so the registry keeps one group object per pair.
		I_WorkflowGroup wfg = this.addWorkflowGroup(workflow.getGroup().getName(), workflow.getGroup().getTranslatableName(), workflow.getType());
		workflow.setGroup(wfg);
		this.workflowsByName.put(workflow.getId(), workflow);
		this.workflowsByUID.put(workflow.getUId(), workflow);
	}


	public void removeWorkflow(I_Workflow workflow) {
		workflow.setGroup(null);
		workflowsByName.remove(workflow.getId());
		workflowsByUID.remove(workflow.getUId());
		workflow.clean();
	}


	public I_Workflow getWorkflowById(String workflowId) {
		return workflowsByName.get(workflowId);
	}


	public I_Workflow getWorkflowByUID(WorkflowUID workflowUID) {
		return workflowsByUID.get(workflowUID);
	}


	public Collection<I_Workflow> getWorkflows() {
		return this.workflowsByName.values();
	}


	public Collection<I_Workflow> getWorkflows(I_WorkflowSelector workflowSelector) {
		// A null selector gets the live value view of the id map; a non-null selector gets a new
		// list.
		if(workflowSelector == null) {return this.workflowsByName.values();}
		Collection<I_Workflow> acceptedWorkflows = new ArrayList<I_Workflow>();
		for (Map.Entry<String, I_Workflow> entry : workflowsByName.entrySet()) {
			if(workflowSelector.accepts(entry.getValue())) {
				acceptedWorkflows.add(entry.getValue());
			}
		}
		return acceptedWorkflows;
	}


	public I_WorkflowGroup addWorkflowGroup(String name, String workflowType) {
		I_WorkflowGroup existingGroup = groups.get(new WorkflowGroupsMapKey(name, workflowType));
		if(existingGroup != null) {return existingGroup;}
		
		
		I_WorkflowGroup wfg = new DefaultWorkflowGroup(name, workflowType);
		groups.put(groupsMapKey(wfg), wfg);
		return wfg;
	}

  public I_WorkflowGroup addWorkflowGroup(String name, TranslatableText languages, String workflowType) {
    I_WorkflowGroup wfg = addWorkflowGroup(name, workflowType);
    // languages must not be null; its values are copied only when it has additional languages, and
    // they also overwrite an existing group's name.
    if (languages.hasAdditionalLanguages()){
      wfg.getTranslatableName().setValues(languages);
    }
    return wfg;
  }

	public I_WorkflowGroup getWorkflowGroup(String name, String workflowType) {
		return groups.get(new WorkflowGroupsMapKey(name, workflowType));
	}


	public void removeWorkflowGroup(I_WorkflowGroup group) {
		groups.remove(groupsMapKey(group));
		// Only clears each member's group link; the workflows stay registered in this registry.
		for (I_Workflow wf : group.getWorkflows()) {
			wf.setGroup(null);
		}
	}


	public void updateWorkflowGroup(String oldGroupName, String workflowType, I_WorkflowGroup newGroup) {
		// remove/put so we update key (if name changed):
		this.groups.remove(new WorkflowGroupsMapKey(oldGroupName, workflowType));
		this.groups.put(groupsMapKey(newGroup), newGroup);
		for (I_Workflow workflow : this.workflowsByName.values()) {
			// Matches by group name and type, not by object, so every workflow linked to any group
			// named oldGroupName with that type is moved to newGroup.
			if(workflow.getGroup() != null && workflow.getGroup().getName().equals(oldGroupName) && workflow.getType().equals(workflowType)) {
				workflow.setGroup(newGroup);
			}
		}
	}


	public Collection<I_WorkflowGroup> getWorkflowGroupsByName(String name) {
		List<I_WorkflowGroup> groupsToReturn = new ArrayList<I_WorkflowGroup>();
		for (I_WorkflowGroup workflowGroup : this.groups.values()) {
			if (workflowGroup.getName().equals(name)) {
				groupsToReturn.add(workflowGroup);
			}
		}
		return groupsToReturn;
	}

	public Collection<I_WorkflowGroup> getWorkflowGroups() {
		return groups.values();
	}


	private WorkflowGroupsMapKey groupsMapKey(I_WorkflowGroup group) {
		return new WorkflowGroupsMapKey(group);
	}
	
	
	private static class WorkflowGroupsMapKey implements Serializable {
		private final String name;
		private final String workflowType;
		
		private WorkflowGroupsMapKey(I_WorkflowGroup group) {
			this.name         = group.getName();
			this.workflowType = group.getWorkflowType();
		}
		
		private WorkflowGroupsMapKey(String name, String workflowType) {
			this.name         = name;
			this.workflowType = workflowType;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o){return true;}
			if (o == null || getClass() != o.getClass()){return false;}
			
			WorkflowGroupsMapKey that = (WorkflowGroupsMapKey) o;
			
			if (name != null ? !name.equals(that.name) : that.name != null) {return false;}
			return workflowType != null ? workflowType.equals(that.workflowType) : that.workflowType == null;
		}

		@Override
		public int hashCode() {
			// Null counts as zero, which agrees with equals treating two nulls as equal.
			int result = name != null ? name.hashCode() : 0;
			result = 31 * result + (workflowType != null ? workflowType.hashCode() : 0);
			return result;
		}
	}


}
