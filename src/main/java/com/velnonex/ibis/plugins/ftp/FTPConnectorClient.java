package com.velnonex.ibis.plugins.ftp;

import com.velnonex.ibis.configuration.module.plugins.AbstractConnectorPlugin;
import com.velnonex.ibis.configuration.module.plugins.ConnectorFeatures;
import com.velnonex.ibis.configuration.module.plugins.I_ConnectorPlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.plugins.ftp.ui.module.FTPConnectorPanel;

import java.util.Locale;

/**
 *
 * FTPConnector which provides an interface between aris ibis and FTP-servers.
 *
 */

public class FTPConnectorClient extends AbstractConnectorPlugin implements I_ConnectorPlugin {

    /**
     * Shared by all instances; every new FTPConnectorClient resets its locale, so the static
     * getLangString methods follow the most recent instance.
     */
    public static final ResourceManager RM = ResourceManager.getInstance(FTPConnectorClient.class, "bundle");

    /**default constructor
     */
    public FTPConnectorClient() {
       // This sets the JVM default locale on the shared static manager, so it changes the language
       // for every caller of getLangString.
       RM.setLocale(Locale.getDefault());
    }

    /**
     * retrieve the internationalized String for the given key
     * @param i18nKey the keyof the string (defined in the l10n file)
     * @return the correct String for the currently active locale
     */
    public static String getLangString(String i18nKey) {
        return RM.getString(i18nKey);
    }

    /**
     * retrieve the globalized String for the given key
     * and replace the '{1}' placeholders with the given String
     * @param i18nKey the keyof the string (defined in the l10n file)
     * @return the correct String for the currently active locale
     */
    public static String getLangString(String i18nKey, String param) {
        return RM.getMessage(i18nKey, param);
    }

    /**
     * retrieve the globalized String for the given key
     * and replace the '{x}' placeholders with the given String
     * @param i18nKey the keyof the string (defined in the l10n file)
     * @return the correct String for the currently active locale
     */
    public static String getLangString(String i18nKey, Object[] params) {
        return RM.getMessage(i18nKey, params);
    }

   /**
     * return the visual name of this plugin
     * @return the visual name of this plugin
     */
    @Override
    public String getPluginName() {
        return "FTP Connector";
    }

    @Override
    public ModuleEditorWizardBasePanel getFirstWizardPanel() {
        // A new panel on each call, so wizard runs never share panel state.
        return new FTPConnectorPanel();
    }

    /**
     * return the features of this connector
     * @return the connector features
     */
    @Override
    public ConnectorFeatures getFeatures(ModulePropertyHandler propertyHandler) {
        ConnectorFeatures f = new ConnectorFeatures();
        f.setInputConnector(true);
        f.setOutputConnector(true);
        f.setMediumConnector(false);
        // The scheduler option chosen below is overwritten only for input or output modules.
        f.setListenerOption(ConnectorFeatures.NO);
        f.setRemoteConnectorSupported(true);
		// show scheduler option?
        if(propertyHandler.isInputConnector()) {
            f.setSchedulerOption(ConnectorFeatures.YES);
		}
        else if(propertyHandler.isOutputConnector()) {
            f.setSchedulerOption(ConnectorFeatures.OPTIONAL);
		}
        return f;
    }

    @Override
    public String getComponentName() {
        return "FTPClient";
    }

    @Override
    public boolean isShowModuleEditorInWizard() {
        return false;
    }

}
