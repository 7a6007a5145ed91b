package com.velnonex.ibis.utils.workflow;

import com.velnonex.ibis.configuration.utils.TranslatableText;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.Serializable;
import java.util.Collection;

/**
 * Extends Serializable, so every non-transient field an implementation holds must be serializable
 * too, or serialization fails.
 */
public interface I_Workflows extends Serializable {

	/**
	 * Adds a workflow under the given uid, group id and name, and may throw VelnonexException.
	 */
	public I_Workflow addWorkflow(WorkflowUID uid, String groupId, String name) throws VelnonexException;
	/**
	 * This workflow is not added to the workflows list! It is just added to cache
	 * @param workflow
	 * 			an unlocked(!) workflow
	 */
	public void addFreeWorkflow(I_Workflow workflow) throws VelnonexException;
	public void removeWorkflow(I_Workflow workflow);
	public I_Workflow getWorkflowById(String workflowId);
  public I_Workflow getWorkflowByUID(WorkflowUID uid);
	public Collection<I_Workflow> getWorkflows();
	public Collection<I_Workflow> getWorkflows(I_WorkflowSelector selector);

	public I_WorkflowGroup addWorkflowGroup(String id, String groupName) throws VelnonexException;
	/**
	 * This overload takes the group name as TranslatableText plus a plain name string.
	 */
	public I_WorkflowGroup addWorkflowGroup(String id, TranslatableText groupName, String name) throws VelnonexException;
	public I_WorkflowGroup getWorkflowGroup(String id, String afterId);
	public void removeWorkflowGroup(I_WorkflowGroup group);
	/**
	 * Updates the given group find the modified, removed or added groups and updates list.
	 * @param id id of the group which should be updated or added
	 * @param groupXML the representation of the group to update or added
	 * @param parentGroup the parent group which should be updated or added
	 */
	public void updateWorkflowGroup(String id, String groupXML, I_WorkflowGroup parentGroup);
	/**
	 * Group names need not be unique. A lookup by name returns a collection, while a lookup by id
	 * returns one group.
	 */
	public Collection<I_WorkflowGroup> getWorkflowGroupsByName(String name);
	public Collection<I_WorkflowGroup> getWorkflowGroups();
}
