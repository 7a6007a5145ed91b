/*
 * Action that opens the BPMN export wizard for the workflow node a subclass reports as selected.
 * It is enabled only when the base check passes, the node is a workflow of type "bpd", and
 * WorkflowUtils allows it to be exported.
 */
package com.velnonex.ibis.configuration.workflowtool.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.wizards.exports.bpmn.ExportBPMNWizard;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.WorkflowUtils;

import java.awt.event.ActionEvent;

public abstract class ExportBPMNAction extends AbstractToolsetAction {

	public ExportBPMNAction() {
		super(BasePanel.getLangString("WorkflowExportBPMN"));
	}

	public void perform(ActionEvent event) throws VelnonexException {
		// The selection is read again at click time, so the wizard gets whatever node the subclass
		// reports now.
		ExportBPMNWizard bpdWizard = new ExportBPMNWizard(getSelectedBPD());

		bpdWizard.showWizard();
	}

	public boolean canPerform() {
		if (super.canPerform()) {
			// getSelectedBPD is called up to three times during one check, so it should return the
			// same node each time.
			if (isBPD(getSelectedBPD())) {
				return WorkflowUtils.canExport(getSelectedBPD());
			}
		}
		return false;
	}

	private boolean isBPD(WorkflowTreeNode node) {
		// The null and isWorkflow tests come first so that getWorkflow is never called on a null
		// or non-workflow node.
		return node != null && node.isWorkflow() && node.getWorkflow().isOfType("bpd");
	}

	public abstract WorkflowTreeNode getSelectedBPD();

}
