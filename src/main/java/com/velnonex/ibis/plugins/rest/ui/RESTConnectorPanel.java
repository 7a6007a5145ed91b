/*
 * Chooses the next wizard page for a REST connector: the listener page for an input connector and
 * the caller page otherwise. getAllPossibleNextPanelClasses returns both classes.
 */
package com.velnonex.ibis.plugins.rest.ui;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardDispatcherPanel;

/**
 * Dispatcher for {@link RESTListenerWizardPanel} and {@link RESTCallerWizardPanel}.
 */
public class RESTConnectorPanel extends ModuleEditorWizardDispatcherPanel {
	private static final long serialVersionUID = 1L;

	@Override
	protected Class<?> getNextPanelClass() {
		if(getModel().isInputConnector()){
			return RESTListenerWizardPanel.class;
		} else {
			return RESTCallerWizardPanel.class;
		}
	}

	@Override
	protected Class<?>[] getAllPossibleNextPanelClasses() {
		return new Class[]{RESTListenerWizardPanel.class,RESTCallerWizardPanel.class};
	}

}
