/*
 * Edit wizard for BPD diagrams that supplies the BPD label and icon and adds no panel after the
 * general settings. On finish it writes the model's executable flag into the workflow's
 * properties.
 */
package com.velnonex.ibis.configuration.wizards.diagrams.bpd;

import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.wizards.diagrams.AbstractEditDiagramWizard;
import com.velnonex.ibis.configuration.wizards.diagrams.panels.AbstractDiagramWizardPanel;
import com.velnonex.ibis.configuration.workflowtool.dialogs.WorkflowDialogModel;
import com.velnonex.ibis.utils.workflow.I_Workflow;

public class EditBPDWizard extends AbstractEditDiagramWizard {

	private static final long serialVersionUID = 1L;

	public EditBPDWizard(WorkflowDialogModel model) {
		super(model);
	}

	public EditBPDWizard(WizardMode mode, WorkflowDialogModel model) {
		super(mode, model);
	}



	/**
	 * Resolved once when the class initializes and reused by the new and view BPD classes of this
	 * package.
	 */
	static final String DIAGRAMTYPE_BPD_WIZARD = BasePanel.getLangString("bpd");


	@Override
	public String getDiagramTypName() {
		return DIAGRAMTYPE_BPD_WIZARD;
	}

	@Override
	public String getImageIconPath() {
		return "40x40/colored/leaf_bpd_active_40.png";
	}

	@Override
	protected AbstractDiagramWizardPanel getNextPanelAfterGeneralSettingsPanel() {
		return null;
	}

	@Override
	protected void wizardFinished() {
		super.wizardFinished();
		I_Workflow workflow = getWorkflowModel().getWorkflow();
		if (workflow!=null){
			// Removing the property first and setting it only when true means a non-executable
			// diagram ends with no IsExecutable property at all, not a stored false.
			workflow.getProperties().removeProperty("IsExecutable");
			if (getWorkflowModel().isExecutable()) {
				workflow.getProperties().setProperty("IsExecutable", getWorkflowModel().isExecutable());
			}
		}
	}

	@Override
	public String getComponentName() {
		return "EditBPD";
	}

}
