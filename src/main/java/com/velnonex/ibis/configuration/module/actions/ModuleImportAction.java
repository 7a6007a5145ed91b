/*
 * Opens the module import wizard; unlike the deploy and export actions it takes no selection and
 * adds no enabling checks of its own.
 */
package com.velnonex.ibis.configuration.module.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.wizards.imports.module.ImportModuleWizard;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

public class ModuleImportAction extends AbstractToolsetAction {

	public ModuleImportAction() {
		super(BasePanel.getLangString("ModuleImportMenu"));
	}

	@Override
	public void perform(ActionEvent e) throws VelnonexException {
		ImportModuleWizard wizard = new ImportModuleWizard();
		wizard.showWizard();
	}
}
