/*
 * Tracks which workflows are active, with four tables that are kept apart: workflow data keyed by
 * lower-cased workflow name, active version and active tag keyed by the name as passed in, and a
 * per-user (or user group) table whose keys are that owner's workflow names. The remove methods
 * clear one workflow, or all of a user's workflows, from these tables together. The getters return
 * the live tables themselves, so a caller that changes one changes the state of this object.
 */
package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.utils.StringUtil;

import java.io.Serializable;
import java.util.Hashtable;

class ActiveWorkflows implements Serializable {
	
	/** the currently active workflows */
	private final Hashtable<String, WorkflowData> activeWorkflows;
	
	/** the active versions of the workflows */
	private final Hashtable<String,String> activeWorkflowVersions;
	
	/** this map holds the active tags of the workflows */
	private final Hashtable<String, String> activeWorkflowTags;
	
	/** this map holds the active workflows per user (-group) */
	private final Hashtable<String, Hashtable<String, String>> activeWorkflowsPerUser;
	
	/**
	 * All four tables are Hashtables, so each single get, put or remove is synchronized, but a
	 * sequence of calls across tables is not atomic.
	 */
	ActiveWorkflows() {
		activeWorkflows = new Hashtable<String, WorkflowData>();
		activeWorkflowVersions = new Hashtable<String, String>();
		activeWorkflowTags = new Hashtable<String, String>();
		activeWorkflowsPerUser = new Hashtable<String, Hashtable<String, String>>();
	}

	Hashtable<String, String> getActiveWorkflowVersions() {
		return activeWorkflowVersions;
	}

	Hashtable<String, String> getActiveWorkflowTags() {
		return activeWorkflowTags;
	}

	Hashtable<String, Hashtable<String, String>> getActiveWorkflowsPerUser() {
		return activeWorkflowsPerUser;
	}

	Hashtable<String, WorkflowData> getActiveWorkflows() {
		return activeWorkflows;
	}
	
	String getActiveWorkflowTag(final String workflowName) {
		return activeWorkflowTags.get(workflowName);
	}
	
	String getActiveWorkflowVersion(final String workflowName) {
		return activeWorkflowVersions.get(workflowName);
	}
	
	/**
	 * @return true if the workflow was updated in the active workflows, false if it is not active
	 */
	public boolean updateExistingWorkflowData(final WorkflowData workflowData) {
		// The data table is keyed by lower-cased name, so lookups here and in
		// getActiveWorkflowData match names in any case.
		final String workflowNameLC = workflowData.getWorkflowName().toLowerCase();
		// Only replaces an existing entry; a workflow that is not yet active is never added by
		// this method.
		if(this.activeWorkflows.containsKey(workflowNameLC)) {
			this.activeWorkflows.put(workflowNameLC, workflowData);
			return true;
		}
		return false;
	}
	
	public WorkflowData getActiveWorkflowData(final String workflowName) {
		// A null or unset name returns null instead of failing on toLowerCase.
		if(StringUtil.isNotSet(workflowName)) {
			return null;
		}
		return activeWorkflows.get(workflowName.toLowerCase());
	}

	public void removeActiveWorkflow(final String userOrUserGroupName, final String workflowName) {
		activeWorkflows.remove(workflowName.toLowerCase());
			
		// The user entry may be missing; in that case only the global tables are cleaned.
		final Hashtable<String, String> activeWorkflowsForGivenUser = activeWorkflowsPerUser.get(userOrUserGroupName);
		if(activeWorkflowsForGivenUser != null) {
			activeWorkflowsForGivenUser.remove(workflowName);
		}
		
		activeWorkflowTags.remove(workflowName);
		activeWorkflowVersions.remove(workflowName);
	}

	/**
	 * Visits every workflow of the user and records its previous active version into the caller's
	 * map, using "" when it had none. The data entry is removed only when deleteTag is true.
	 */
	public void removeTagsAndVersionsForUser(final String userOrUserGroupName, final Hashtable<String,String> workflowNameToOldActiveVersionMapToBeFilled, final boolean deleteTag) {
		final Hashtable<String, String> activeWorkflowsForGivenUser = activeWorkflowsPerUser.get(userOrUserGroupName);
		if(activeWorkflowsForGivenUser == null) {return;}
		for(String workflowName : activeWorkflowsForGivenUser.keySet()) {
			final String oldActiveWorkflowVersion = activeWorkflowVersions.remove(workflowName);
			
			activeWorkflowTags.remove(workflowName);
			workflowNameToOldActiveVersionMapToBeFilled.put(workflowName, 
					                 oldActiveWorkflowVersion != null ? oldActiveWorkflowVersion : "");
			if(deleteTag) {
				activeWorkflows.remove(workflowName.toLowerCase());
			}
		}
	}

	public void removeActiveWorkflowsTag(final String workflowName) {
		// The name is lower-cased before removal, unlike removeActiveWorkflow, which removes tags
		// by the name exactly as given.
		activeWorkflowTags.remove(workflowName.toLowerCase());
	}
}
