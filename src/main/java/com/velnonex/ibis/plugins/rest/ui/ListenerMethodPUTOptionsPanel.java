/*
 * Reuses the POST options panel for PUT listener requests. Only the title key and the "PUT."
 * prefix differ, so the same controls store keys such as "PUT.Response.StatusCode".
 */
package com.velnonex.ibis.plugins.rest.ui;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizard;

/**
 * Configuration panel for REST-Listeners for PUT requests.
 */
public class ListenerMethodPUTOptionsPanel extends ListenerMethodPOSTOptionsPanel {
	private static final long serialVersionUID = 1L;

	public ListenerMethodPUTOptionsPanel(ModuleEditorWizard parentPanel) {
		super("RESTConnector.ListenerWizardPanel2.MethodOptions.PUT", parentPanel);
	}

	@Override
	public String getPropertyPrefix() {
		return "PUT.";
	}

}
