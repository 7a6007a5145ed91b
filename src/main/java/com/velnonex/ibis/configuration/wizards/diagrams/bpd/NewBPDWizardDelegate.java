/*
 * Supplies the BPD label, icon and panel order to NewDiagramWizard. When the model is marked
 * executable, it tags the created workflow and seeds it with a start event.
 */
package com.velnonex.ibis.configuration.wizards.diagrams.bpd;

import com.velnonex.ibis.configuration.wizards.diagrams.AbstractNewDiagramWizardDelegate;
import com.velnonex.ibis.configuration.wizards.diagrams.panels.AbstractDiagramWizardPanel;
import com.velnonex.ibis.configuration.workflowtool.dialogs.WorkflowDialogModel;
import com.velnonex.ibis.utils.workflow.I_Workflow;

public class NewBPDWizardDelegate extends AbstractNewDiagramWizardDelegate {

	public NewBPDWizardDelegate(WorkflowDialogModel model) {
		super(model);
	}


	@Override
	public String getDiagramTypName() {
		return EditBPDWizard.DIAGRAMTYPE_BPD_WIZARD;
	}


	@Override
	public String getImageIconPath() {
		return "40x40/colored/leaf_bpd_active_40.png";
	}


	@Override
	protected AbstractDiagramWizardPanel getNextPanelAfterGeneralSettingsPanel() {
		// Null here means BPD adds no panel of its own after the general settings.
		return null;
	}


	@Override
	protected void createWorkflow(I_Workflow newWorkflow) {
		// The base creation runs first, so the workflow exists in its standard form before the
		// executable property and start event are added; a non-executable model gets neither.
		super.createWorkflow(newWorkflow);
		if (getWorkflowModel().isExecutable()){
			newWorkflow.getProperties().setProperty("IsExecutable", getWorkflowModel().isExecutable());
			initExecutableBPD(newWorkflow);
		}
	}

	private void initExecutableBPD(I_Workflow newWorkflow){

		ExecutableBPDInitializer executableBPDInitailizer = new ExecutableBPDInitializer(newWorkflow);
		executableBPDInitailizer.initDiagram();

	}


	@Override
	public String getComponentName() {
		return "NewBPD";
	}

}
