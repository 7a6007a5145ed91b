/*
 * Toolbar action that opens the ARIS BPD import wizard, available only to users who may use the
 * "BPD" plugin.
 */
package com.velnonex.ibis.configuration.workflowtool.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.wizards.imports.aris.ImportARISBPDWizard;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

/**
 * {@link AbstractToolsetAction} launching the ARIS BPD import
 * 
 *
 */
public class ImportARISBPDDiagramAction extends AbstractToolsetAction {

	public ImportARISBPDDiagramAction() {
		// The action label comes from the language key "WorkflowImportARISBPD".
		super(BasePanel.getLangString("WorkflowImportARISBPD"));
	}
	
	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.AbstractToolsetAction#canUseAction()
	 */
	@Override
	public boolean canUseAction() {
		// Both checks must pass: the base class conditions and the user's right to use the "BPD"
		// plugin.
		return super.canUseAction() && CurrentUser.canUsePlugin("BPD");
	}
	
	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.AbstractToolsetAction#perform(java.awt.event.ActionEvent)
	 */
	@Override
	public void perform(ActionEvent e) throws VelnonexException {
		// A new wizard is created on each call, so no state carries over between imports.
		ImportARISBPDWizard wizard = new ImportARISBPDWizard();
		wizard.showWizard();
	}
	
}
