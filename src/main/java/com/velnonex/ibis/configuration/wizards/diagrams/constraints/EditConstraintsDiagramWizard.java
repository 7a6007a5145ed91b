/*
 * Edit wizard for constraints diagrams that adds ConstraintsDiagramWizardPanel after the general
 * settings. When finishing, it writes the panel's mode and schema choice onto the edited workflow.
 */
package com.velnonex.ibis.configuration.wizards.diagrams.constraints;

import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.wizards.diagrams.AbstractEditDiagramWizard;
import com.velnonex.ibis.configuration.wizards.diagrams.panels.AbstractDiagramWizardPanel;
import com.velnonex.ibis.configuration.workflowtool.dialogs.WorkflowDialogModel;

public class EditConstraintsDiagramWizard extends AbstractEditDiagramWizard {

	private static final long serialVersionUID = 1L;

	/**
	 * Shared with the new and view constraints classes of this package.
	 */
	static final String DIAGRAM_TYPE_WIZARD = BasePanel.getLangString("constraintsdiagram");

	private ConstraintsDiagramWizardPanel constraintsDiagramWizardPanel;

	public EditConstraintsDiagramWizard(WorkflowDialogModel model) {
		super(model);
	}

	public EditConstraintsDiagramWizard(WizardMode mode, WorkflowDialogModel model) {
		super(mode, model);
	}

	@Override
	public String getDiagramTypName() {
		return DIAGRAM_TYPE_WIZARD;
	}

	@Override
	public String getImageIconPath() {
		return "40x40/colored/leaf_bod_active_40.png";
	}


	@Override
	protected AbstractDiagramWizardPanel getNextPanelAfterGeneralSettingsPanel() {
		// The panel is created once and reused on later calls, so the same panel, with the user's
		// selections, is returned each time.
		if (constraintsDiagramWizardPanel==null){
			constraintsDiagramWizardPanel = new ConstraintsDiagramWizardPanel(getWorkflowModel());
		}
		return constraintsDiagramWizardPanel;
	}


	@Override
	protected void wizardFinished() {
		super.wizardFinished();
		// Base finishing runs first. The panel exists only if the panel getter has been called;
		// otherwise nothing schema-related is saved.
		if (constraintsDiagramWizardPanel!=null){
			constraintsDiagramWizardPanel.saveAfterWizardFinished(getWorkflowModel().getWorkflow());
		}
	}

	@Override
	public String getComponentName() {
		return "EditResourceDiagram";
	}

}
