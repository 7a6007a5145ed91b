/*
 * Confirms that a named workflow can be loaded and holds a module of the given name that belongs
 * to the IS connector plugin. Each failure throws a VelnonexException with its own message key.
 */
package com.velnonex.ibis.plugins.inubitis;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.utils.VelnonexException;

public class ISConnectorValidator {

	/**
	 * Checks that the workflow exists (preferring the user's active tag) and
	 * contains an IS connector with the given module name.
	 */
	public void checkIfWorkflowAndConnectorExists(String userName, String workflowName, String moduleName) throws VelnonexException {
		
		String tagName = IBISController.getInstance().getTaggingEngine().getActiveTagForUserOrUserGroup(userName);
		WorkflowData wData = null;
		// When the user or their group has an active tag, the tagged version of the workflow is
		// tried first.
		if (tagName != null)
			wData = IBISController.getInstance()
					.getWorkflowEngine().getWorkflowDataForTag(workflowName,
							tagName);
		// Falls back to the untagged workflow both when no tag is active and when the tag has no
		// workflow of that name.
		if (wData == null) 
			wData = IBISController.getInstance().getWorkflowEngine()
					.getWorkflowData(workflowName);
		
		if (wData == null) {
			throw new VelnonexException("ISMissingWorkflowWithName",
					workflowName);
		}

		WorkflowModuleData inputConnector = IBISWorkflowEngine
				.getFirstMatchingModule(wData, moduleName);

		// A missing module is split into two cases by asking the engine whether a module of that
		// name exists at all, or just not in this workflow.
		if (inputConnector == null) {
			WorkflowModuleData mData = IBISController.getInstance()
					.getWorkflowEngine().getModuleFromWorkflow(moduleName);
			if (mData == null) {
				throw new VelnonexException("ISMissingConnectorWithName",
						moduleName);
			} else {
				throw new VelnonexException("ISMissingConnectorInWF",
						moduleName, workflowName);
			}
		}
		
		// The plugin name must match exactly, so a module with the right name but a different
		// plugin is rejected.
		if (!"velnonex IS Connector".equals(inputConnector.getPluginName())) {
			throw new VelnonexException("ISNotISConnector",
					moduleName);
		}		
	}
}
