/*
 * Picks the next page of the IS connector module wizard from the connector kind held in the model.
 */
package com.velnonex.ibis.plugins.inubitis;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardDispatcherPanel;

public class ISConnectorWizardPanel extends ModuleEditorWizardDispatcherPanel {

	private static final long serialVersionUID = 1L;

	/** Creates an instance of "ISConnectorWizardPanel". */
	public ISConnectorWizardPanel() {
		super();
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardDispatcherPanel#getNextPanelClass()
	 */
	@Override
	protected Class<?> getNextPanelClass() {
		// Non-listening input connectors, output connectors and medium connectors go straight to
		// the function page; any other kind, such as a listening input connector, starts at the
		// login page.
		if ((getModel().isInputConnector() && !getModel().isListenerConnector())
				|| getModel().isOutputConnector() || getModel().isMediumConnector()) {
			return ISConnectorFunctionPanel.class;
		} else {
			return ISConnectorLoginPanel.class;
		}
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardDispatcherPanel#getAllPossibleNextPanelClasses()
	 */
	@Override
	protected Class<?>[] getAllPossibleNextPanelClasses() {
		// Lists exactly the two classes getNextPanelClass can return.
		return new Class<?>[] { 
				ISConnectorFunctionPanel.class, ISConnectorLoginPanel.class };
	} 
	
}
