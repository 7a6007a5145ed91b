/*
 * Registers a JMS connector plugin that can act as input, medium or output connector and can run
 * remotely. It gives the first wizard panel and tells the wizard not to show the module editor.
 * The listener and scheduler options are chosen from the role that the property handler reports.
 */
package com.velnonex.ibis.plugins.jms;

import com.velnonex.ibis.configuration.module.plugins.AbstractConnectorPlugin;
import com.velnonex.ibis.configuration.module.plugins.ConnectorFeatures;
import com.velnonex.ibis.configuration.module.plugins.I_ConnectorPlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.plugins.jms.ui.module.JMSConnectionPanel;

public class JMSConnectorClient extends AbstractConnectorPlugin implements I_ConnectorPlugin {

	@Override
	public String getPluginName() {
		return "JMS Connector";
	}

	@Override
	public ModuleEditorWizardBasePanel getFirstWizardPanel() {
		return new JMSConnectionPanel();
	}

	@Override
	public ConnectorFeatures getFeatures( ModulePropertyHandler propertyHandler ) {
		final ConnectorFeatures f = new ConnectorFeatures();
		f.setInputConnector( true );
		f.setMediumConnector( true );
		f.setOutputConnector( true );
		f.setRemoteConnectorSupported( true );
		
		// The roles are tested in the order input, medium, output, so the first one true decides.
		// If none is true, the options keep the defaults of a new ConnectorFeatures.
		if( propertyHandler.isInputConnector() ) {
			f.setListenerOption( ConnectorFeatures.OPTIONAL );
			// An input connector that is not a listener connector gets scheduler option 1; a
			// listener input connector gets NO.
			if( ! propertyHandler.isListenerConnector() ) f.setSchedulerOption( 1 );
			else f.setSchedulerOption( ConnectorFeatures.NO );
		} else if( propertyHandler.isMediumConnector() ) {
			f.setListenerOption( ConnectorFeatures.OPTIONAL );
			f.setSchedulerOption( ConnectorFeatures.NO );
		} else if( propertyHandler.isOutputConnector() ) {
			f.setListenerOption( ConnectorFeatures.NO );
			f.setSchedulerOption( ConnectorFeatures.OPTIONAL );
		}
		
		return f;
	}

	@Override
	public String getComponentName() {
		return "JMSClient";
	}

	@Override
	public boolean isShowModuleEditorInWizard() {
		return false;
	}
}
