/*
 * Describes the execution connector to the configuration side. It gives the display name, the
 * first wizard panel and the component name, and keeps the module editor hidden in the wizard. Its
 * features allow use as an input, output or medium connector and as a remote connector, with no
 * listener and an optional scheduler.
 */
package com.velnonex.ibis.plugins.execution;

import com.velnonex.ibis.configuration.module.plugins.AbstractConnectorPlugin;
import com.velnonex.ibis.configuration.module.plugins.ConnectorFeatures;
import com.velnonex.ibis.configuration.module.plugins.I_ConnectorPlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;

public class ExecutionConnectorClient extends AbstractConnectorPlugin implements I_ConnectorPlugin{

	@Override
	public String getPluginName() {
		return "Execution Connector";
	}

	@Override
	public ModuleEditorWizardBasePanel getFirstWizardPanel() {
		return new ExecutionConnectorPanel();
	}

    @Override
    public ConnectorFeatures getFeatures(ModulePropertyHandler propertyHandler) {
        ConnectorFeatures f = new ConnectorFeatures();
        f.setInputConnector ( true );
        f.setOutputConnector ( true );
        f.setMediumConnector ( true );
        f.setListenerOption ( ConnectorFeatures.NO );
        f.setRemoteConnectorSupported ( true );
        f.setSchedulerOption ( ConnectorFeatures.OPTIONAL );
        return f;
    }

	@Override
	public boolean isShowModuleEditorInWizard(){
		return false;
	}

    @Override
    public String getComponentName() {
        return "ExecutionClient";
    }
}
