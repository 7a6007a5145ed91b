package com.velnonex.ibis.plugins.reflection;

import com.velnonex.ibis.configuration.module.plugins.AbstractConnectorPlugin;
import com.velnonex.ibis.configuration.module.plugins.ConnectorFeatures;
import com.velnonex.ibis.configuration.module.plugins.I_ConnectorPlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;

import java.util.Locale;

/**
 * Plugin to configure the reflection connector module
 *
 */
public class ReflectionConnectorClient extends AbstractConnectorPlugin implements I_ConnectorPlugin {

	/**
	 * Shared by all static lookups. Every new instance resets its locale to the JVM default.
	 */
	private static final ResourceManager RM = ResourceManager.getInstance(ReflectionConnectorClient.class, "bundle");
	
	/**
	 * returns the string at the given i18nKey
	 * @param i18nKey Id of the String in bundle.properties
	 * @return the string at the given i18nKey
	 */
	public static String getLangString(String i18nKey) {
		return RM.getString(i18nKey);
	}
	
  /**
   * returns the string at the given i18nKey
   * @param i18nKey Id of the String in bundle.properties
   * @param param parameter that is injected into the String
   * @return the string at the given i18nKey
   */
  public static String getLangString(String i18nKey, String param) {
    return RM.getMessage(i18nKey, param);
  }
  
  /**
   * returns the string at the given i18nKey
   * @param i18nKey Id of the String in bundle.properties
   * @param params parameters that are injected into the String
   * @return the string at the given i18nKey
   */
  public static String getLangString(String i18nKey, Object[] params) {
    return RM.getMessage(i18nKey, params);
  }
	
	/**
	 * creates new ReflectionConnectorClient
	 */
	public ReflectionConnectorClient() {
		RM.setLocale(Locale.getDefault());
	}
	
	@Override
	public String getPluginName() {
		return "Java Reflection Connector";
	}

	@Override
	public ModuleEditorWizardBasePanel getFirstWizardPanel() {
		return new ReflectionConnectorModuleEditorWizardPanel();
	}

	/**
	 * Output-only connector that also acts as a medium and supports remote use. Listener and
	 * scheduler option values are passed as they are.
	 */
	@Override
	public ConnectorFeatures getFeatures(ModulePropertyHandler propertyHandler) {
		ConnectorFeatures f = new ConnectorFeatures();
		f.setInputConnector(false);
		f.setOutputConnector(true);
		f.setMediumConnector(true);
		f.setRemoteConnectorSupported(true);
		f.setListenerOption(ConnectorFeatures.NO);
		f.setSchedulerOption(ConnectorFeatures.OPTIONAL);
		return f;
	}
	
	@Override
	public String getComponentName() {
	  return "ReflectionClient";
	}
	
	@Override
	public boolean isShowModuleEditorInWizard() {
	  return false;
	}
}
