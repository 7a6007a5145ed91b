package com.velnonex.ibis.configuration.workflowtool.organigram.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.configuration.workflowtool.organigram.dialogs.OrganigramRulesDialog;
import com.velnonex.ibis.configuration.workflowtool.trees.BaseWorkflowTree;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.DefaultWorkflows;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowGroup;
import com.velnonex.ibis.utils.workflow.I_Workflows;
import com.velnonex.ibis.utils.workflow.WorkflowSelectorFactory;
import com.velnonex.ibis.utils.workflow.io.DefaultWorkflowsWriter;
import com.velnonex.ibis.utils.workflow.io.I_WorkflowsWriter;

import java.awt.event.ActionEvent;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;

import org.dom4j.Document;

/**
 * Abstract action that opens the task rules dialog for the workflow selected in the tree supplied
 * by the subclass.
 */
public abstract class TaskRulesEditAction extends AbstractToolsetAction {

	private static final IBISTracer Tracer = IBISTracer.getTracer(TaskRulesEditAction.class);

	public TaskRulesEditAction() {
		super(BasePanel.getLangString("organigram.task.rules"));
	}

	/**
	 * True only when exactly one node is selected and it is a workflow. No selection or several
	 * selected nodes give false.
	 */
	public boolean canEdit() {
		if (getWorkflowTree().getSelectedNodeCount() == 1) {
				return getWorkflowTree().getSelectedNode().isWorkflow();
		}
		return false;
	}

	@Override
	public void perform(ActionEvent e) throws VelnonexException {
		// Does nothing unless the action is enabled and exactly one workflow node is selected.
		if (isEnabled() && canEdit()) {

			// notify observers to save the current diagram
			ObservationManager.notifySync("SAVE_CURRENT_DIAGRAM");

            
            // The diagram is read only after the synchronous save notification has returned.
            I_Workflow diagram = getWorkflowTree().getSelectedNode().getWorkflow();

            OrganigramRulesDialog dialog = new OrganigramRulesDialog(BasePanel.getWorkflowPanel(), diagram);
            dialog.setLocationRelativeToOwner();
            dialog.setVisible(true);
        }

	}
	
	public abstract BaseWorkflowTree getWorkflowTree();

	/**
	 * Builds one suite of all organigrams, serializes it and asks the server to convert
	 * flatOrganigram into hierarchical form. Any failure is logged and yields null, so callers
	 * must handle a null document.
	 */
	public static Document getOrganigramHierarchical(I_Workflow flatOrganigram) {
		try {
			// get globally available organigrams
			Collection<I_Workflow> serverOrganigrams = ServerWorkflows.getInstance()
					.getWorkflows(WorkflowSelectorFactory.onlyOfType("organigram"));

			// get locally available organigrams
			Collection<I_Workflow> localOrganigrams = BasePanel.getWorkflowPanel()
					.getLocalWorkflowTree()
					.getAllWorkflows(WorkflowSelectorFactory.onlyOfType("organigram"));

			// contains the workflow groups to which the workflow models were
			// added
			Hashtable<String, I_WorkflowGroup> wfGroupsCache = new Hashtable<String, I_WorkflowGroup>();
			// list that contains the organigrams that were processed
			ArrayList<String> processedLocalWorkflows = new ArrayList<String>();

			// create a new hierarchical workflow suite that contains the
			// workflow
			// models
			I_Workflows workflows = new DefaultWorkflows();

			// add the local workflow models
			I_WorkflowGroup workflowGroup;
			// This loop must run before the server loop, because it fills the name list that keeps
			// server copies out. In the other order, both the local and the server version would
			// be added.
			for (I_Workflow organigram : localOrganigrams) {
				// make sure that we remember the ids of global organigrams
				// that should be ignored, because we are using a local version
				// of it
				processedLocalWorkflows.add(organigram.getName());

				workflowGroup = getWorkflowGroup(organigram, workflows, wfGroupsCache);
				workflowGroup.addWorkflow(organigram);
			}
			// add the remaining global workflows
			for (I_Workflow organigram : serverOrganigrams) {
				// Matching is by name: a server organigram is skipped when any local organigram
				// has the same name.
				if (!processedLocalWorkflows.contains(organigram.getName())) {
					workflowGroup = getWorkflowGroup(organigram, workflows, wfGroupsCache);
					workflowGroup.addWorkflow(organigram);
				}
			}

			// serialize the workflow suite to a string
			I_WorkflowsWriter writer = new DefaultWorkflowsWriter();
			// The suite is decoded with the server encoding.
			String hierarchicalOrganigram = IBISUtilsHandler.readStream(writer.getInputStream(workflows))
					.toString(ServerConfiguration.getServerEncoding());

			// method name to convert flat organigram to a hierarchical
			// organigram
			String methodName = "convertOrganigramToHierarchicalForm@@@" + flatOrganigram.getName();

			// The flat organigram is named to the server only through the text after "@@@" in the
			// method name. The call blocks until the server answers.
			String result = IBISClient.getBlockingInstance().getObject(CurrentUser.getName(), hierarchicalOrganigram, methodName);
			return XmlUtil.getDocument(new StringReader(result));

		} catch (Exception e) {
			Tracer.error("Could not convert the flat organigram to a hierarchical organigram.", e);
			return null;
		}
	}
	
	/**
	 * Returns the group with the model's group name, creating it on first use and caching it. A
	 * model without a group maps to "", so all ungrouped models share one group. A new group takes
	 * its type from the first model that needs it.
	 */
	private static I_WorkflowGroup getWorkflowGroup(I_Workflow workflowModel, I_Workflows workflows,
			Hashtable<String, I_WorkflowGroup> wfGroupsCache) throws VelnonexException {
		I_WorkflowGroup workflowGroup = null;
		String workflowGroupName = workflowModel.getGroup() == null ? "" : workflowModel.getGroup().getName();
		if (wfGroupsCache.containsKey(workflowGroupName)) {
			workflowGroup = wfGroupsCache.get(workflowGroupName);
		}
		else {
			// use the name of the group to which the current model
			// belongs
			workflowGroup = workflows.addWorkflowGroup(workflowGroupName, workflowModel.getType());
			wfGroupsCache.put(workflowGroupName, workflowGroup);
		}
		return workflowGroup;
	}
}
