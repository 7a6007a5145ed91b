/*
 * Delegate that gives NewDiagramWizard the constraints diagram label, icon and mode panel, then
 * applies the panel's choices to the workflow it creates.
 */
package com.velnonex.ibis.configuration.wizards.diagrams.constraints;

import com.velnonex.ibis.configuration.wizards.diagrams.AbstractNewDiagramWizardDelegate;
import com.velnonex.ibis.configuration.wizards.diagrams.panels.AbstractDiagramWizardPanel;
import com.velnonex.ibis.configuration.workflowtool.dialogs.WorkflowDialogModel;
import com.velnonex.ibis.utils.workflow.I_Workflow;

public class NewConstraintsDiagramWizardDelegate extends
		AbstractNewDiagramWizardDelegate {

	private ConstraintsDiagramWizardPanel constraintsDiagramWizardPanel;

	public NewConstraintsDiagramWizardDelegate(WorkflowDialogModel model) {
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
		// Built lazily once, so the panel keeps its state across repeated calls.
		if (constraintsDiagramWizardPanel==null){
			constraintsDiagramWizardPanel = new ConstraintsDiagramWizardPanel(getWorkflowModel());
		}
		return constraintsDiagramWizardPanel;
	}


	@Override
	protected void createWorkflow(I_Workflow newWorkflow) {
		super.createWorkflow(newWorkflow);
		// After base creation, the choices are written onto the newly created workflow passed in;
		// if the panel was never built, no schema or mode setting is applied.
		if (constraintsDiagramWizardPanel!=null){
			constraintsDiagramWizardPanel.saveAfterWizardFinished(newWorkflow);
		}
	}

	@Override
	public String getComponentName() {
		return "NewResourceDiagram";
	}

}
