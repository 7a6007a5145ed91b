/*
 * Dispatches the mail connector wizard: input connectors go on to the POP3 base panel and all
 * others to the SMTP data panel, the two classes that getAllPossibleNextPanelClasses lists.
 */
package com.velnonex.ibis.plugins.mail;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardDispatcherPanel;

public class MailConnectorWizardPanel extends ModuleEditorWizardDispatcherPanel {

	private static final long serialVersionUID = 1L;

	@Override
	protected Class<?> getNextPanelClass() {
		if(getModel().isInputConnector()){
			return POP3ConnectorBasePanel.class;
		} else {
			return SMTPConnectorDataPanel.class;
		}		
	}

	@Override
	protected Class<?>[] getAllPossibleNextPanelClasses() {
		return new Class<?>[] { POP3ConnectorBasePanel.class , SMTPConnectorDataPanel.class };
	}

}
