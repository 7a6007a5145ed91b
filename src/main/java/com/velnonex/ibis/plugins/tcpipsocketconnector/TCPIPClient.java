/*
 * Describes the TCP/IP connector to the module configuration. It gives the connector's display
 * name and component name, the wizard panel that opens its setup, and the connector roles and
 * listener or scheduler options it offers.
 */
package com.velnonex.ibis.plugins.tcpipsocketconnector;

import com.velnonex.ibis.configuration.module.plugins.AbstractConnectorPlugin;
import com.velnonex.ibis.configuration.module.plugins.ConnectorFeatures;
import com.velnonex.ibis.configuration.module.plugins.I_ConnectorPlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;

public class TCPIPClient extends AbstractConnectorPlugin implements I_ConnectorPlugin {
		    
	@Override
    public String getPluginName() {
    	// Display name of the plugin; getComponentName below returns a separate fixed identifier.
    	return "TCP/IP Connector";
    }
    
    @Override
    public ModuleEditorWizardBasePanel getFirstWizardPanel() {
        return new TCPIPClientWizardPanel();
    }
    
    @Override
    public ConnectorFeatures getFeatures(ModulePropertyHandler pPropertyhandler) {
        ConnectorFeatures feat = new ConnectorFeatures();
        feat.setRemoteConnectorSupported(true);
        feat.setInputConnector(true);
        feat.setOutputConnector(true);
        feat.setMediumConnector(true);
        if(pPropertyhandler.isInputConnector()){
        	feat.setListenerOption(ConnectorFeatures.MANDATORY);
        	feat.setSchedulerOption(ConnectorFeatures.NO);
        } else if (pPropertyhandler.isMediumConnector()){
        	feat.setListenerOption(ConnectorFeatures.NO);
        	feat.setSchedulerOption(ConnectorFeatures.NO);
        } else {
        	feat.setListenerOption(ConnectorFeatures.NO);
        	feat.setSchedulerOption(ConnectorFeatures.NO);	
        }
        return feat;
    }
    


	@Override
	public String getComponentName() {
		return "TCPIPClient";
	}

	@Override
	public boolean isShowModuleEditorInWizard() {
		return false;
	}
}
