/*
 * Contract for a sub-panel driven by a parent page: it loads from and saves to the given model,
 * validates, and resets to new-module defaults.
 */
package com.velnonex.ibis.plugins.rosettanet.ui.module;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;

public interface I_RosettaNetConnectorPIPPanel {
	
	public WizardErrors validatePanel();
	
	public void savePanel(ModulePropertyHandler model);
	
	public void setFields(ModulePropertyHandler model);
	
	public void setNewDefaults();

	public void preparePanel(ModulePropertyHandler model);
}
