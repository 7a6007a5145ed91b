/*
 * Read-only constraints diagram wizard that shows the mode panel without saving anything: it has
 * no finish override, and the panel's own save returns early in view mode.
 */
package com.velnonex.ibis.configuration.wizards.diagrams.constraints;

import com.velnonex.ibis.configuration.wizards.diagrams.AbstractViewDiagramWizard;
import com.velnonex.ibis.configuration.wizards.diagrams.panels.AbstractDiagramWizardPanel;
import com.velnonex.ibis.configuration.workflowtool.dialogs.WorkflowDialogModel;

public class ViewConstraintsDiagramWizard extends AbstractViewDiagramWizard {

	private static final long serialVersionUID = 1L;

	private ConstraintsDiagramWizardPanel constraintsDiagramWizardPanel;

	public ViewConstraintsDiagramWizard(WorkflowDialogModel model) {
		super(model);
	}


	@Override
	public String getDiagramTypName() {
		return EditConstraintsDiagramWizard.DIAGRAM_TYPE_WIZARD;
	}


	@Override
	public String getImageIconPath() {
		return "40x40/colored/leaf_bod_active_40.png";
	}


	@Override
	protected AbstractDiagramWizardPanel getNextPanelAfterGeneralSettingsPanel() {
		// Built on first request and reused afterwards; the panel itself disables the XSD choice
		// in view mode.
		if (constraintsDiagramWizardPanel==null){
			constraintsDiagramWizardPanel = new ConstraintsDiagramWizardPanel(getWorkflowModel());
		}
		return constraintsDiagramWizardPanel;
	}


	@Override
	public String getComponentName() {
		return "ViewResourceDiagram";
	}

}
