/*
 * Picks the next wizard panel from the model: OutputPanel when the module is not an input
 * connector, InputPanel otherwise.
 */
package com.velnonex.ibis.plugins.file.panels;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardDispatcherPanel;

public class DispatcherPanel extends ModuleEditorWizardDispatcherPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * get the next panel
	 */
	@Override
	protected Class<?> getNextPanelClass() {
		
		if(!getModel().isInputConnector()){
			
			return OutputPanel.class; // Output
		}else{
			
			return InputPanel.class; // Input
		}
		
	}

	@Override
	protected Class<?>[] getAllPossibleNextPanelClasses() {
		// Lists both panels that getNextPanelClass can return.
		return new Class<?>[]{InputPanel.class, OutputPanel.class};
	}
}
