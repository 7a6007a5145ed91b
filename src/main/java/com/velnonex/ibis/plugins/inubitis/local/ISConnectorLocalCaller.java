/*
 * Runs a workflow on the local server on behalf of the IS connector. It resolves the connector
 * module and adjusts the workflow system properties. It then validates that the workflow and the
 * connector exist, and passes the input messages to the controller's message conversion, returning
 * the bytes that conversion produces.
 */
package com.velnonex.ibis.plugins.inubitis.local;

import com.velnonex.ibis.plugins.inubitis.ISConnectorValidator;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.InputStream;

public class ISConnectorLocalCaller {
	
	public byte[] execute (InputStream[] inputMessages,
			String workflowName, String connectorName,
			String wfThreadName,
			IBISPropertyHandler workflowSystemProperties,
			String loginName) throws VelnonexException {

		IBISWorkflowEngine localWorkflowEngine = IBISController.getInstance()
				.getWorkflowEngine();

		WorkflowData workflowData = localWorkflowEngine
				.getWorkflowData(workflowName);
		// The module is taken from the untagged workflow before validation and passed on to
		// convertMessage, while the validator may check a tagged version instead.
		WorkflowModuleData connectorModuleData = IBISWorkflowEngine
				.getFirstMatchingModule(workflowData, connectorName);
					
		// The caller's thread name goes under a hidden key; a null name leaves any existing value
		// in place.
		if (wfThreadName != null)
			workflowSystemProperties.setProperty(
					"_hidden.ISWFThreadName", wfThreadName);
		
		// The caller's property handler is changed in place, so it also loses ISTagName after this
		// call.
		if (workflowSystemProperties.containsProperty("ISTagName"))
			workflowSystemProperties.removeProperty("ISTagName");
								

		// Check that workflow and connector exist on the server
		ISConnectorValidator isConVal = new ISConnectorValidator();		
		isConVal.checkIfWorkflowAndConnectorExists(loginName,
				workflowName, connectorName);

		// Every call gets a newly generated process id.
		return IBISController.getInstance().convertMessage(
				loginName, workflowName,
				connectorModuleData, true, inputMessages,
				null, IBISController.generateNewProcessId(),
				false, workflowSystemProperties, true,"","");
				
						
	}

}
