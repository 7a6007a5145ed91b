/*
 * Plugin entry point that names the IS connector and gives ISConnectorFunctionPanel as the first
 * wizard page. It also reports which connector roles, listener options and scheduler options apply
 * to a given property handler.
 */
package com.velnonex.ibis.plugins.inubitis;

import com.velnonex.ibis.configuration.module.plugins.AbstractConnectorPlugin;
import com.velnonex.ibis.configuration.module.plugins.ConnectorFeatures;
import com.velnonex.ibis.configuration.module.plugins.I_ConnectorPlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;

public class ISConnectorClient extends AbstractConnectorPlugin implements I_ConnectorPlugin {

	@Override
	public String getPluginName() {
		return "velnonex IS Connector";
	}

	@Override
	public ModuleEditorWizardBasePanel getFirstWizardPanel() {
		return new ISConnectorWizardPanel();
	}

	@Override
	public ConnectorFeatures getFeatures(ModulePropertyHandler propertyHandler) {
		// All three roles are advertised and remote use is turned off, no matter which handler is
		// passed in.
		ConnectorFeatures f = new ConnectorFeatures();
		f.setInputConnector(true);
		f.setOutputConnector(true);
		f.setMediumConnector(true);
		f.setRemoteConnectorSupported(false);
		// Roles are tested in the order input, medium, output, so a handler flagged for several
		// roles gets the first match. If none matches, the listener and scheduler options are not
		// set here.
		if (propertyHandler.isInputConnector()) {
			f.setListenerOption(ConnectorFeatures.MANDATORY);
			f.setSchedulerOption(ConnectorFeatures.OPTIONAL);
		} else if (propertyHandler.isMediumConnector()) {
			f.setListenerOption(ConnectorFeatures.NO);
			f.setSchedulerOption(ConnectorFeatures.NO);
		} else if (propertyHandler.isOutputConnector()) {
			f.setListenerOption(ConnectorFeatures.YES);
			f.setSchedulerOption(ConnectorFeatures.OPTIONAL);
		}
		// The four role descriptions are set every time, whatever the current role.
		f.setInputListenerDescription(getLangString("ISConnector.InputListenerDescription"));
		f.setOutputListenerDescription(getLangString("ISConnector.OutputListenerDescription"));
		f.setMediumConnectorDescription(getLangString("ISConnector.MediumConnectorDescription"));
		f.setOutputConnectorDescription(getLangString("ISConnector.OutputConnectorDescription"));

		return f;
	}


	@Override
	public String getComponentName() {
		return "ISConnectorClient";
	}

	@Override
	public boolean isShowModuleEditorInWizard() {
		return false;
	}

}
