/*
 * Exports a call-activity module. It first adds the call activity under the parent and sets its
 * start and completion quantities. It then exports the module's child modules into that same
 * parent and decides what the activity calls. A module with no workflow links calls a new global
 * task, whose kind is chosen by the TaskType property and which is registered in the definitions.
 * Otherwise a new process is built for the module, the activity's calledElement is set to that
 * process's id, and the module's linked flow elements are exported into the process.
 */
package com.velnonex.ibis.server.utils.bpmn.export.factory;

import com.velnonex.ibis.server.utils.bpmn.BPMNException;
import com.velnonex.ibis.server.utils.bpmn.BPMNUtils;
import com.velnonex.ibis.server.utils.bpmn.export.BPMNExportSession;
import com.velnonex.ibis.server.utils.bpmn.export.DefaultDimensionBean;
import com.velnonex.ibis.server.utils.bpmn.export.I_BPMNExport;
import com.velnonex.ibis.server.utils.bpmn.model.TBaseElement;
import com.velnonex.ibis.server.utils.bpmn.model.TCallActivity;
import com.velnonex.ibis.server.utils.bpmn.model.TDefinitions;
import com.velnonex.ibis.server.utils.bpmn.model.TGlobalBusinessRuleTask;
import com.velnonex.ibis.server.utils.bpmn.model.TGlobalManualTask;
import com.velnonex.ibis.server.utils.bpmn.model.TGlobalScriptTask;
import com.velnonex.ibis.server.utils.bpmn.model.TGlobalTask;
import com.velnonex.ibis.server.utils.bpmn.model.TGlobalUserTask;
import com.velnonex.ibis.server.utils.bpmn.model.TProcess;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;

import javax.xml.namespace.QName;

/**
 * Factory to create CallActivity BPD elements
 *
 */
public class BPMNCallActivityFactory extends BPMNObjectFactory implements I_BPMNExport {

	/**
	 * Every module type gets this one 100 by 60 size, whatever type string is asked for.
	 */
	private static final DefaultDimensionBean CALL_ACTIVITY_DEFAULTS = new DefaultDimensionBean(100, 60);
	private static final IBISTracer TRACER = IBISTracer.getTracer(BPMNCallActivityFactory.class);

	@Override
	public TBaseElement createBPMNElement(I_WorkflowModule workflowModule, TBaseElement parentElement,
			BPMNExportSession session) throws BPMNException {
		TRACER.debug("Create CallActivity BPD elements");
		// Create activity first
		TCallActivity callActivity = createAndPopulateCallActivity(workflowModule, parentElement);

		// Set start and completion quantities
		BPMNUtils.populateStartAndCompletionQuantityForActivity(workflowModule, callActivity);

		// Process child modules
		super.processBPMNElements(session.getChildModules(workflowModule.getId()), parentElement, session);

		// Check subGraph element
		if (workflowModule.getWorkflowLinks() == null || workflowModule.getWorkflowLinks().isEmpty()) {

			// Workflow mapped to a global task
			TGlobalTask globalTask = createGlobalTask(workflowModule, session);
			// A null or empty link list means the activity calls a global task. It refers to that
			// task by its generated id.
			callActivity.setCalledElement(new QName(globalTask.getId()));
		} else {

			// Workflow mapped to a process
			TProcess subProcess = super.createAndPopulateProcess(workflowModule, session);
			// calledElement is set before the process's flow elements are exported into it.
			callActivity.setCalledElement(new QName(subProcess.getId()));
			// Create all elements of the process
			super.processFlowElementsFromWorkflowLinks(workflowModule, subProcess, session);
		}

		return callActivity;
	}

	@Override
	public DefaultDimensionBean getDefaultDimensions(String moduleType) {
		// The module type argument is ignored.
		return CALL_ACTIVITY_DEFAULTS;
	}

	/**
	 * Creates a global task matching the module's task type and registers it with the definitions.
	 */
	private TGlobalTask createGlobalTask(I_WorkflowModule workflowModule, BPMNExportSession session) {
		String taskType = BPMNUtils.getStringProperty("TaskType", workflowModule);
		// A missing TaskType becomes "None", which, like any other unrecognised value, falls
		// through to the plain global task.
		taskType = taskType != null ? taskType : "None";

		TGlobalTask globalTask;
		switch (taskType) {
		case "User":
			globalTask = createAndPopulateGlobalUserTask(session.getTDefinitions());
			break;
		case "Manual":
			globalTask = createAndPopulateGlobalManualTask(session.getTDefinitions());
			break;
		case "BusinessRule":
			globalTask = createAndPopulateGlobalBusinessRuleTask(session.getTDefinitions());
			break;
		case "Script":
			globalTask = createAndPopulateGlobalScriptTask(session.getTDefinitions());
			break;
		default:
			globalTask = createAndPopulateGlobalTask(session.getTDefinitions());
			break;
		}

		// The id is assigned after the task is created and registered. Every global task of any
		// kind gets a generated id, never the module's id.
		globalTask.setId(BPMNUtils.getUniqueIdIntToStr());
		return globalTask;
	}

	/**
	 * Create CallActivity
	 */

	private TCallActivity createAndPopulateCallActivity(I_WorkflowModule workflowModule, TBaseElement parentElement)
			throws BPMNException {
		TCallActivity callActivity = createTCallActivity();
		callActivity.setName(workflowModule.getName());
		callActivity.setId(workflowModule.getId());

		// The call activity is added to the parent before createBPMNElement exports the child
		// modules. So it precedes them in the parent's flow elements.
		parentElement.addFlowElement(createCallActivity(callActivity));
		return callActivity;
	}

	/**
	 * This helper and the four below each create one global task, add it as a root element of the
	 * definitions and return it without an id.
	 */
	private TGlobalTask createAndPopulateGlobalTask(TDefinitions tDefinitions) {
		TGlobalTask globalTask = createTGlobalTask();
		tDefinitions.addRootElement(createGlobalTask(globalTask));
		return globalTask;
	}

	private TGlobalTask createAndPopulateGlobalUserTask(TDefinitions tDefinitions) {
		TGlobalUserTask globalTask = createTGlobalUserTask();
		tDefinitions.addRootElement(createGlobalUserTask(globalTask));
		return globalTask;

	}

	private TGlobalTask createAndPopulateGlobalManualTask(TDefinitions tDefinitions) {
		TGlobalManualTask globalTask = createTGlobalManualTask();
		tDefinitions.addRootElement(createGlobalManualTask(globalTask));
		return globalTask;

	}

	private TGlobalTask createAndPopulateGlobalBusinessRuleTask(TDefinitions tDefinitions) {
		TGlobalBusinessRuleTask globalTask = createTGlobalBusinessRuleTask();
		tDefinitions.addRootElement(createGlobalBusinessRuleTask(globalTask));
		return globalTask;

	}

	private TGlobalTask createAndPopulateGlobalScriptTask(TDefinitions tDefinitions) {
		TGlobalScriptTask globalTask = createTGlobalScriptTask();
		tDefinitions.addRootElement(createGlobalScriptTask(globalTask));
		return globalTask;
	}
}
