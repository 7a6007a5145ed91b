/*
 * Action that opens the BPD export wizard for the node a subclass reports as selected. It has no
 * constructor of its own, so the superclass no-argument constructor runs. It is enabled only for a
 * workflow of type "bpd" that WorkflowUtils allows to be exported.
 */
package com.velnonex.ibis.configuration.workflowtool.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.wizards.exports.bpd.ExportBPDWizard;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.WorkflowUtils;

import java.awt.event.ActionEvent;

public abstract class ExportPNMLAction extends AbstractToolsetAction {

	public void perform(ActionEvent event) throws VelnonexException {
		ExportBPDWizard exportWizard = new ExportBPDWizard(getSelectedBPD());
		exportWizard.showWizard();
	}

    public boolean canPerform() {
        if (super.canPerform()) {
            // The type test runs first, so canExport is consulted only for "bpd" workflows.
            if (isBPD(getSelectedBPD())) {
                return WorkflowUtils.canExport(getSelectedBPD());
            }
        }
        return false;
    }

    private boolean isBPD(WorkflowTreeNode node) {
        // A null or non-workflow node is rejected before getWorkflow is called.
        if (node != null && node.isWorkflow()) {
            return node.getWorkflow().isOfType("bpd");
        }
        return false;
    }

    public abstract WorkflowTreeNode getSelectedBPD();
}
