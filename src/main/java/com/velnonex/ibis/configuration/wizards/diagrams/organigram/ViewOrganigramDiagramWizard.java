/*
 * Configures the read-only organigram wizard with no panels after general settings, the shared
 * organigram icon and type label, and its own component name.
 */
package com.velnonex.ibis.configuration.wizards.diagrams.organigram;

import com.velnonex.ibis.configuration.wizards.diagrams.AbstractViewDiagramWizard;
import com.velnonex.ibis.configuration.wizards.diagrams.panels.AbstractDiagramWizardPanel;
import com.velnonex.ibis.configuration.workflowtool.dialogs.WorkflowDialogModel;

public class ViewOrganigramDiagramWizard extends AbstractViewDiagramWizard {

	public ViewOrganigramDiagramWizard(WorkflowDialogModel pWorkflowModel) {
		super(pWorkflowModel);
	}
	
	@Override
	protected AbstractDiagramWizardPanel getNextPanelAfterGeneralSettingsPanel() {
		// Returning null ends the panel sequence after the general settings panel.
		return null;
	}
	
	@Override
	public String getImageIconPath() {
		return "40x40/colored/leaf_org_active_40.png"; //$NON-NLS-1$
	}

	@Override
	public String getDiagramTypName() {
		return EditOrganigramDiagramWizard.DIAGRAM_TYPE_WIZARD;
	}

	@Override
	public String getComponentName() {
		return "ViewOrganigram";
	}
}
