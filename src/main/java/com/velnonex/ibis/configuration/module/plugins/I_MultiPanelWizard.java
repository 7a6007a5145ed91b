package com.velnonex.ibis.configuration.module.plugins;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;

/**
 * I_MultiPanelWizard
 */
public interface I_MultiPanelWizard {

	/**
	 * Description: Returns all panels included in the implemented wizard<br>
	 *
 	 * The order of the panels will be in sequence of the Array.
  	 * @return Array of ModuleEditorWizardBasePanel (Panels included in this Wizard)
	 */
	public ModuleEditorWizardBasePanel[] getWizardPanels();
}
