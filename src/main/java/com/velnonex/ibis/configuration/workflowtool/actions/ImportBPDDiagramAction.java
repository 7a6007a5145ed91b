/*
 * Toolbar action that opens the BPMN import wizard, offered only when the base checks pass and the
 * user may use the "BPD" plugin.
 */
package com.velnonex.ibis.configuration.workflowtool.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.wizards.imports.bpmn.ImportBPMNWizard;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

public class ImportBPDDiagramAction extends AbstractToolsetAction {

	public ImportBPDDiagramAction() {
		// The label uses the language key "WorkflowImportBPMN".
		super(BasePanel.getLangString("WorkflowImportBPMN"));
	}
	
	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.AbstractToolsetAction#canUseAction()
	 */
	@Override
	public boolean canUseAction() {
		// The same "BPD" plugin right as the ARIS import is required.
		return super.canUseAction() && CurrentUser.canUsePlugin("BPD");
	}
	
	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.AbstractToolsetAction#perform(java.awt.event.ActionEvent)
	 */
	@Override
	public void perform(ActionEvent e) throws VelnonexException {
		// Each run starts a new wizard.
		ImportBPMNWizard wizard = new ImportBPMNWizard();
		wizard.showWizard();
	}
}
