/*
 * Sets up the technical workflow variant of AbstractViewDiagramWizard by supplying its general
 * settings panel and the execution settings panel that follows it. It also supplies the wizard's
 * icon path and component name, and it takes its diagram type name from
 * EditTechnicalWorkflowWizard. Both panels receive the same workflow model from getWorkflowModel.
 */
package com.velnonex.ibis.configuration.wizards.diagrams.twf;

import com.velnonex.ibis.configuration.wizards.diagrams.AbstractViewDiagramWizard;
import com.velnonex.ibis.configuration.wizards.diagrams.panels.AbstractDiagramWizardPanel;
import com.velnonex.ibis.configuration.wizards.diagrams.panels.DiagramGeneralWizardPanel;
import com.velnonex.ibis.configuration.workflowtool.dialogs.WorkflowDialogModel;

public class ViewTechnicalWorkflowWizard extends AbstractViewDiagramWizard {

	/**
	 * constructor
	 * @param aModel
	 */
	public ViewTechnicalWorkflowWizard(WorkflowDialogModel aModel) {
		super(aModel);
	}

	@Override
	protected AbstractDiagramWizardPanel getNextPanelAfterGeneralSettingsPanel() {
		return new TWFExecutionSettingsWizardPanel(getWorkflowModel());
	}

	@Override
	public String getImageIconPath() {
		return "40x40/colored/leaf_technical-workflow_active_40.png";
	}

	@Override
	public String getDiagramTypName() {
		// Reuses the edit wizard's constant, so both wizards report the same diagram type.
		return EditTechnicalWorkflowWizard.DIAGRAM_TYPE_WIZARD;
	}

	@Override
	protected DiagramGeneralWizardPanel getGeneralSettingsPanel() {
		return new TWFGeneralSettingsWizardPanel(getWorkflowModel());
	}

	@Override
	public String getComponentName() {
		return "ViewTechnicalWorkflow";
	}

}
