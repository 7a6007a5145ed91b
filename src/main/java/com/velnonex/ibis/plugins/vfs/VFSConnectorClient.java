/*
 * Describes the VFS connector to the configuration side: its plugin and component names, the
 * wizard panel it opens with, and its features. It supports input and output but not medium use,
 * has no listener, and makes scheduling optional; VFSUtils decides remote support from the module
 * properties.
 */
package com.velnonex.ibis.plugins.vfs;

import com.velnonex.ibis.configuration.module.plugins.AbstractConnectorPlugin;
import com.velnonex.ibis.configuration.module.plugins.ConnectorFeatures;
import com.velnonex.ibis.configuration.module.plugins.I_ConnectorPlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;

import java.util.Locale;

public class VFSConnectorClient extends AbstractConnectorPlugin implements I_ConnectorPlugin, VFSStatics {

	public VFSConnectorClient() {
		super();
		RES.setLocale(Locale.getDefault());
	}

	public String getPluginName() {
		return "VFS Connector";
	}

	public ModuleEditorWizardBasePanel getFirstWizardPanel() {
		return new VFSWizardBasePanel();
	}
	public ConnectorFeatures getFeatures(ModulePropertyHandler propertyHandler) {
		ConnectorFeatures f = new ConnectorFeatures();
		f.setInputConnector(true);
		f.setMediumConnector(false);
		f.setOutputConnector(true);
		f.setListenerOption(ConnectorFeatures.NO);
		f.setRemoteConnectorSupported(VFSUtils.remoteConnectorSupported(propertyHandler));
		f.setSchedulerOption(ConnectorFeatures.OPTIONAL);
		return f;
	}
	public String getComponentName() {
		return "VFSClient";
	}
	/**
	 * Returns false, so the wizard does not show the module editor.
	 */
	@Override
	public boolean isShowModuleEditorInWizard() {
		return false;
	}
	
	
}
