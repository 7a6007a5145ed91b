package com.velnonex.ibis.plugins.file;

import com.velnonex.ibis.configuration.module.plugins.AbstractConnectorPlugin;
import com.velnonex.ibis.configuration.module.plugins.ConnectorFeatures;
import com.velnonex.ibis.configuration.module.plugins.I_ConnectorPlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.plugins.file.panels.DispatcherPanel;

import java.util.Locale;

/**
 * File connector for Configuration
 */
public class FileConnectorClient extends AbstractConnectorPlugin implements I_ConnectorPlugin {

	public static final ResourceManager RM = ResourceManager.getInstance(FileConnectorClient.class, "bundle"); //$NON-NLS-1$
  
	
	public FileConnectorClient() {
	    // Set the national language to be used
	    RM.setLocale(Locale.getDefault());
	}
  
	/**
	 * Return the message in the language according to the language parameter.
	 * i18nKey is a key in the Messages-file
	 */
	public static String getLangString(String i18nKey) {
	    return RM.getString(i18nKey);
	}
  
	/**
	 * Return the message in the language according to the language parameter.
	 * i18nKey is a key in the Messages-file
	 */
	public static String getLangString(String i18nKey, String par1) {
	    return RM.getMessage(i18nKey, par1);
	}

	/**
	 * Return the message in the language according to the language parameter.
	 * i18nKey is a key in the Messages-file
	 */
	public static String getLangString(String i18nKey, Object[] params) {
	    return RM.getMessage(i18nKey, params);
	}
  
	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin#getPluginName()
	 */
	public String getPluginName() {
		return "File Connector"; 
	}
	
	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin#getFirstWizardPanel()
	 */
	public ModuleEditorWizardBasePanel getFirstWizardPanel() {
		// Each call returns a new panel instance.
		return new DispatcherPanel();
	}

	/**
	 * Both input and output are supported, but not medium. Listener and scheduler options depend
	 * on the connector's current role. If it is neither input nor output, both options keep the
	 * defaults of ConnectorFeatures.
	 */
	public ConnectorFeatures getFeatures(ModulePropertyHandler propertyHandler) {
		ConnectorFeatures f = new ConnectorFeatures();
		f.setInputConnector(true);
		f.setOutputConnector(true);
		f.setMediumConnector(false);
		if (propertyHandler.isInputConnector()) {
			// As an input connector the listener option is always 2. The scheduler option is 0 for
			// a listener connector and 2 otherwise.
			f.setListenerOption(ConnectorFeatures.OPTIONAL);
			if (!propertyHandler.isListenerConnector()) {
				f.setSchedulerOption(ConnectorFeatures.OPTIONAL);
			}else{
				f.setSchedulerOption(ConnectorFeatures.NO);
			}
		}else if (propertyHandler.isOutputConnector()) {
			// An output connector has listener option 0 and scheduler option 2.
			f.setListenerOption(ConnectorFeatures.NO);
			f.setSchedulerOption(ConnectorFeatures.OPTIONAL);
		}
		f.setRemoteConnectorSupported(true);
		return f;
	}

	public String getComponentName() {
		return "FileClient"; //$NON-NLS-1$
	}
	 /**
	  * The module editor is not shown inside the wizard for this connector.
	  */
	 public boolean isShowModuleEditorInWizard() {
			return false;
	  }

}
