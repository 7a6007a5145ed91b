/*
 * Read-only BPD wizard that reuses the edit wizard's type label, shows the same icon and adds no
 * panel beyond the general settings.
 */
package com.velnonex.ibis.configuration.wizards.diagrams.bpd;

import com.velnonex.ibis.configuration.wizards.diagrams.AbstractViewDiagramWizard;
import com.velnonex.ibis.configuration.wizards.diagrams.panels.AbstractDiagramWizardPanel;
import com.velnonex.ibis.configuration.workflowtool.dialogs.WorkflowDialogModel;

public class ViewBPDWizard extends AbstractViewDiagramWizard {

	private static final long serialVersionUID = 1L;

	public ViewBPDWizard(WorkflowDialogModel model) {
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
		// Returning null means no BPD-specific page is offered in view mode either.
		return null;
	}


	@Override
	public String getComponentName() {
		return "ViewBPD";
	}

}
