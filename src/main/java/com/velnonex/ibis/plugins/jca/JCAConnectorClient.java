/*
 * Describes the JCA connector to the configuration tool: which roles and options it supports, the
 * wizard panel that edits it, its display and component names, and static lookups of localized
 * text from one shared resource bundle.
 */
package com.velnonex.ibis.plugins.jca;

import com.velnonex.ibis.configuration.module.plugins.AbstractConnectorPlugin;
import com.velnonex.ibis.configuration.module.plugins.ConnectorFeatures;
import com.velnonex.ibis.configuration.module.plugins.I_ConnectorPlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;

import java.util.Locale;

public class JCAConnectorClient extends AbstractConnectorPlugin implements I_ConnectorPlugin {
	
	private static final ResourceManager RM = ResourceManager.getInstance(JCAConnectorClient.class, "bundle");
	
	/**
	 * RM is static and shared, so each new instance sets the whole bundle back to the JVM default
	 * locale.
	 */
	public JCAConnectorClient() {
		RM.setLocale(Locale.getDefault());
	}

	@Override
	public ConnectorFeatures getFeatures(ModulePropertyHandler propertyHandler)
	{

		// The connector can act as an output or medium connector but not as an input or remote
		// one; a listener is not offered and scheduling is optional.
		ConnectorFeatures f = new ConnectorFeatures();
		f.setInputConnector(false);
		f.setOutputConnector(true);
		f.setMediumConnector(true);
		f.setRemoteConnectorSupported(false);
		f.setListenerOption(ConnectorFeatures.NO);
		f.setSchedulerOption(ConnectorFeatures.OPTIONAL);

		return f;
	}

	@Override
	public ModuleEditorWizardBasePanel getFirstWizardPanel() {
		return new JCAConnectorPanel();
	}

	@Override
	public String getPluginName() {
		return "JCA Connector";
	}

	@Override
	public String getComponentName() {
		return "JCAClient";
	}

	@Override
	public boolean isShowModuleEditorInWizard() {
		return false;
	}

	/**
	 * Static helpers used by JCAConnectorPanel for titles, labels and error texts; the overloads
	 * pass no parameters, one parameter or an array of parameters to the bundle message.
	 */
	public static String getLangString(String I18N_KEY)
	{
		return RM.getString(I18N_KEY);
	}

	public static String getLangString(String I18N_KEY, String param)
	{
		return RM.getMessage(I18N_KEY, param);
	}

	public static String getLangString(String I18N_KEY, Object[] params) {
		return RM.getMessage(I18N_KEY, params);
	}
}
