/*
 * Locks one named workflow diagram for the logged-in user and returns it as XML, running as a
 * cluster lock task. call puts the workflow engine into a field that every helper reads, then
 * decodes the bytes from lockWorkflow with the server encoding. lockWorkflow loads the workflow
 * and refuses it when another user holds it. When allowed, it sets the login user as checkout user
 * and saves that. It then writes a container holding the workflow, its group and its global
 * variables. The container is built twice: once for the save and once for the returned XML.
 */
package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.AbstractClusterLockCallable;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.block.detector.ServerDiagramBlockedDetector;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowGroupData;
import com.velnonex.ibis.server.data.WorkflowsAndGroupsContainer;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.workflow.variable.GlobalVariableDefinition;

import java.util.List;

public class LockWorkflowCallable extends AbstractClusterLockCallable<String> {

	private static final IBISTracer Tracer = IBISTracer.getTracer(LockWorkflowCallable.class);

	/**
	 * Passed to the workflow updater as the object type of the save made when the checkout user is
	 * set.
	 */
	public static final String OBJECT_TYPE_BLOCK_WORKFLOW = "Edit_Workflow";

	private final String suParentUserName;
	
	private final ModelChangeContext context;

	private final String workflowName;

	private IBISWorkflowEngine workflowEngine;
	
	/**
	 * constructor
	 *
	 * @param  suParentUserName         The suParentUserName value
	 * @param  context                The context value
	 * @param  workflowName                The workflowName value
	 *
	 */
	public LockWorkflowCallable(String suParentUserName, ModelChangeContext context, String workflowName) {

		super();

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("LockWorkflowCallable:");
		}

		this.suParentUserName = suParentUserName;
		this.context = context;
		this.workflowName = workflowName;

	}
	
	/**
	 * call
	 *
	 * @exception  Exception  
	 */
	@Override
	protected String call() throws Exception {
		
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("LockWorkflowCallable.call:begin");
		}

		// Must run before lockWorkflow, because getWorkflowData and getWorkflowsAndGroupsContainer
		// read this field.
		workflowEngine = ServerComponentRegistry.getInstance().getWorkflowEngine();

		String serializedWorkflow = new String(lockWorkflow(suParentUserName, context, workflowName), ServerConfiguration.getServerEncoding());

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("LockWorkflowCallable.call:end");
		}
		
		return serializedWorkflow;
		
	}

	/**
	 * lockWorkflow
	 *
	 * @param   workflowName
	 * @return
	 * @exception  VelnonexException
	 */
	private byte[] lockWorkflow(String suParentUserName, ModelChangeContext context, String workflowName) throws VelnonexException {

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("lockWorkflow(" + context + ", workflowName=" + workflowName + ")");
		}
		
		WorkflowData workflowData = getWorkflowData(workflowName);

		ServerDiagramBlockedDetector blockDetector = new ServerDiagramBlockedDetector(workflowData);

		// Throws before anything is changed when the diagram is blocked by a user other than the
		// login user.
		blockDetector.throwExceptionIfBlockedByDifferentUser(context.getLoginUser());

		// Skipped only when the workflow is already checked out by this user and the configuration
		// does not ask to block on checkout.
		if (shouldSetCheckoutUser(blockDetector)) {
				
			setCheckoutUserOnDiagram(suParentUserName, context, workflowData);
			
		}

		// The container is built after the checkout change, so the returned XML shows the new
		// checkout user.
		return IBISWorkflowEngine.writeWorkflowAsXMLByteArray(getWorkflowsAndGroupsContainer(workflowData));

	}

	/**
	 * getWorkflowData
	 *
	 * @param   workflowName
	 * @return
	 * @exception  VelnonexException
	 */
	private WorkflowData getWorkflowData(String workflowName) throws VelnonexException {

		WorkflowData workflowData = workflowEngine.getWorkflowData(workflowName);

		if (workflowData != null) {
				
			return workflowData;
			
		} else {
			
			// A name the engine does not know ends the call with an error keyed
			// MissingWorkflowWithName.
			throw new VelnonexException("MissingWorkflowWithName", workflowName);
			
		}
		
	}

	/**
	 * setCheckoutUserOnDiagram
	 *
	 * @param   suParentUserName
	 * @param   context
	 * @param   workflowData
	 * @exception  VelnonexException
	 */
	private void setCheckoutUserOnDiagram(String suParentUserName, ModelChangeContext context, WorkflowData workflowData) throws VelnonexException {

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("setCheckoutUserOnDiagram(): new checkout user=" + context.getLoginUser());
		}
		
		// Set before the container for the save is built, so the saved copy holds the new checkout
		// user.
		workflowData.setCheckoutUser(context.getLoginUser());

		//check if the workflow belongs to a user group
		//we need the user corresponding to the workflow
		IBISUserEntity userEntity = IBISUserEngine.getInstance().getUserOrUserGroupWithCheck(workflowData.getUser());

		WorkflowUpdater workflowUpdater = new WorkflowUpdater();
		
		// Saves the workflow, its group and its global variables without deleting other workflows,
		// tagged with OBJECT_TYPE_BLOCK_WORKFLOW.
		workflowUpdater.updateWorkflowsNoDelete(suParentUserName, userEntity, getWorkflowsAndGroupsContainer(workflowData), true, false, false, context, true, OBJECT_TYPE_BLOCK_WORKFLOW, false, false, null);

	}

	/**
	 * getWorkflowsAndGroupsContainer
	 *
	 * @param   workflowData
	 * @return
	 */
	private WorkflowsAndGroupsContainer getWorkflowsAndGroupsContainer(WorkflowData workflowData) {

		// The group data comes from the engine for this workflow and is bundled with the workflow
		// and its global variable definitions, so the save and the XML both cover all three.
		WorkflowGroupData workflowGroupData = workflowEngine.getOrCreateWorkflowGroupData(workflowData);

		WorkflowsAndGroupsContainer workflowsAndGroupsContainer = new WorkflowsAndGroupsContainer();

		workflowsAndGroupsContainer.addWorkflow(workflowData);
		workflowsAndGroupsContainer.addWorkflowGroup(workflowGroupData);

		List<GlobalVariableDefinition> globalVariableDefinitionList = workflowEngine.getGlobalVariableData(workflowData);

		workflowsAndGroupsContainer.addGlobalVariables(globalVariableDefinitionList);

		return workflowsAndGroupsContainer;
		
	}
	
	/**
	 * shouldSetCheckoutUser
	 *
	 * @param   blockDetector
	 * @return
	 */
	private boolean shouldSetCheckoutUser(ServerDiagramBlockedDetector blockDetector) {

		// Example: a workflow that is not checked out gives true at once; a checked-out one gives
		// the value of isBlockDiagramOnCheckout.
		if(!blockDetector.isCheckedOut()) {
			return true;
		}

		return ServerConfiguration.isBlockDiagramOnCheckout();
		
	}
	
}
