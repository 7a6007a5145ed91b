/*
 * Describes the X.400 SE connector to the configuration tool: its display and component names, the
 * wizard panel that opens module editing, and the features it offers. getFeatures allows both
 * directions and remote use but no listener or medium mode; the scheduler option depends on the
 * module's direction.
 */
package com.velnonex.ibis.plugins.x400se;

import com.velnonex.ibis.configuration.module.plugins.AbstractConnectorPlugin;
import com.velnonex.ibis.configuration.module.plugins.ConnectorFeatures;
import com.velnonex.ibis.configuration.module.plugins.I_ConnectorPlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;

import java.util.Locale;

/**
 * @see I_ConnectorPlugin
 */
public final class X400SEConnectorClient extends AbstractConnectorPlugin implements I_ConnectorPlugin {

	/**
	 * Creates a new Plugin
	 */
	public X400SEConnectorClient() {
		// Sets the locale of the shared resource bundle to the JVM default each time a plugin
		// instance is created.
		X400SEStatics.RES.setLocale(Locale.getDefault());
	}

	/**
	 * @see I_ConnectorPlugin#getPluginName()
	 */
	@Override
	public final String getPluginName() {
		return "X.400 SE Connector";
	}

	/**
	 * @see I_ConnectorPlugin#getFirstWizardPanel()
	 */
	@Override
	public final ModuleEditorWizardBasePanel getFirstWizardPanel() {
		return new X400SEBaseWizardPanel();
	}

	@Override
	public final ConnectorFeatures getFeatures(final ModulePropertyHandler propertyHandler) {
		ConnectorFeatures f = new ConnectorFeatures();
		f.setInputConnector(true);
		f.setOutputConnector(true);
		f.setMediumConnector(false);
		f.setListenerOption(ConnectorFeatures.NO);
		f.setRemoteConnectorSupported(true);

		// depending on further properties set different options for the scheduler
		if (propertyHandler.isInputConnector()) {
			f.setSchedulerOption(ConnectorFeatures.YES);
		} else if (propertyHandler.isOutputConnector()) {
			f.setSchedulerOption(ConnectorFeatures.OPTIONAL);
		} else {
			f.setSchedulerOption(ConnectorFeatures.NO);
		}
		return f;
	}
	
	/**
	 * @return the name for the component
	 */
	@Override
	public String getComponentName() {
		return "X400SEClient";
	}

	@Override
	public boolean isShowModuleEditorInWizard() {
		return false;
	}
	
}
