/*
 * Routes the web-service wizard to a follow-up panel: the listener panel when the model is a
 * listener connector, otherwise the caller panel.
 */
package com.velnonex.ibis.plugins.webservice;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardDispatcherPanel;

public class WebServiceWizardPanel extends ModuleEditorWizardDispatcherPanel {

	private static final long serialVersionUID = 1L;

	@Override
	protected Class<?> getNextPanelClass() {
		if(getModel().isListenerConnector()){
			return WebServiceListenerWizardPanel.class;
		}
		return WebServiceCallerWizardPanel.class;
	}

	@Override
	protected Class<?>[] getAllPossibleNextPanelClasses() {
		// Lists every class getNextPanelClass can return.
		return new Class<?>[]{WebServiceListenerWizardPanel.class, WebServiceCallerWizardPanel.class};
	}
}
