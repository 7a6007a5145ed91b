/*
 * Base class for diagram wizard panels: it holds the dialog model given at construction, and each
 * subclass must supply a panel ID.
 */
package com.velnonex.ibis.configuration.wizards.diagrams.panels;

import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.configuration.workflowtool.dialogs.WorkflowDialogModel;

public abstract class AbstractDiagramWizardPanel extends DefaultWizardBasePanel {

	private WorkflowDialogModel fWorkflowModel;
	
	public AbstractDiagramWizardPanel(WorkflowDialogModel pWorkflowModel) {
		super();
		this.fWorkflowModel = pWorkflowModel;
	}
	
	public WorkflowDialogModel getWorkflowModel() {
		return this.fWorkflowModel;
	}
	
	public abstract String getPanelID();

	/**
	 * Subclasses override this hook to register follow-on panels.
	 */
	public void registerNextPanelsIfNeeded() {
		// do nothing (so overriding this method is not mandatory)
	}
}
