/*
 * Toolbar action that launches the Bonapart import wizard. Unlike the other import actions, it is
 * available when the user may use any one of three diagram plugins.
 */
package com.velnonex.ibis.configuration.workflowtool.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.wizards.imports.bonapart.ImportBonapartWizard;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

/**
 * {@link AbstractToolsetAction} launching the Bonapart import wizard
 * 
 *
 */
public class ImportBonapartDiagramAction extends AbstractToolsetAction {

	public ImportBonapartDiagramAction() {
		super(BasePanel.getLangString("WorkflowImportBonapart"));
	}
	
	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.AbstractToolsetAction#canUseAction()
	 */
	@Override
	public boolean canUseAction() {
		// The base class checks must also pass.
		return super.canUseAction() && canAccessDiagramType();
	}
	
	/**
	 * @return true if the user can use at least one diagram type
	 */
	private static boolean canAccessDiagramType() {
		// One plugin right is enough; for example, a user with only "Organigram Designer" still
		// gets the action.
		return CurrentUser.canUsePlugin("BPD") 
				|| CurrentUser.canUsePlugin("System Diagram Designer")
				|| CurrentUser.canUsePlugin("Organigram Designer");
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.AbstractToolsetAction#perform(java.awt.event.ActionEvent)
	 */
	@Override
	public void perform(ActionEvent e) throws VelnonexException {
		// Each run starts a new wizard instance.
		ImportBonapartWizard wizard = new ImportBonapartWizard();
		wizard.showWizard();
	}
	
}
