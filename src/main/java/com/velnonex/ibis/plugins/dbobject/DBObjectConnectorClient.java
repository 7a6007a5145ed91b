/*
 * Registers the database object connector with the module configuration: it supplies the plug-in
 * name from DBOConstants, a new first wizard panel, a component name and a feature set, and keeps
 * the module editor out of the wizard.
 */
package com.velnonex.ibis.plugins.dbobject;

import com.velnonex.ibis.configuration.module.plugins.AbstractConnectorPlugin;
import com.velnonex.ibis.configuration.module.plugins.ConnectorFeatures;
import com.velnonex.ibis.configuration.module.plugins.I_ConnectorPlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;

/**
* This is the DB Object Connector Client. It includes the Plugin info and its configuration dialog
* 
* 
* 
*/
public class DBObjectConnectorClient extends AbstractConnectorPlugin implements I_ConnectorPlugin
{

	@Override
	public String getPluginName()
	{
		return DBOConstants.DBO_CONNECTOR_PLUGINNAME;
	}

	@Override
	public ModuleEditorWizardBasePanel getFirstWizardPanel()
	{
		return new DBOConnectorModuleWizardPanel();
	}

	@Override
	public ConnectorFeatures getFeatures(ModulePropertyHandler propertyHandler)
	{
		// A new feature set is built on each call without consulting propertyHandler, so the
		// connector always offers input and medium roles, no output role, no listener, remote
		// operation and an optional scheduler.
		ConnectorFeatures f = new ConnectorFeatures();
		f.setInputConnector(true);//features for this connector.
		f.setMediumConnector(true);
		f.setOutputConnector(false);
		f.setListenerOption(ConnectorFeatures.NO);
		f.setRemoteConnectorSupported(true);
		f.setSchedulerOption(ConnectorFeatures.OPTIONAL);
		return f;
	}

	@Override
	public String getComponentName()
	{
		return "DatabaseObjectClient";
	}

	@Override
	public boolean isShowModuleEditorInWizard()
	{
		return false;
	}

}
