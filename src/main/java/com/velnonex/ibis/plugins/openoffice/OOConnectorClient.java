/*
 * Describes the OpenOffice connector to module configuration. It names the plugin, supplies
 * OOWizardBasePanel as the first wizard page, and declares a connector that serves only the medium
 * role, with no listener, scheduler or remote support, and without the module editor in the
 * wizard.
 */
package com.velnonex.ibis.plugins.openoffice;

import com.velnonex.ibis.configuration.module.plugins.AbstractConnectorPlugin;
import com.velnonex.ibis.configuration.module.plugins.ConnectorFeatures;
import com.velnonex.ibis.configuration.module.plugins.I_ConnectorPlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;

import java.util.Locale;

public class OOConnectorClient extends AbstractConnectorPlugin
                    implements I_ConnectorPlugin, OOStatics {

    public OOConnectorClient() {
        // this line is necessary to display the wizard in the
        // user's language
        RES.setLocale(Locale.getDefault());
    }

    @Override
    public String getPluginName(){
        return PLUGIN_NAME;
    }

    @Override
    public ModuleEditorWizardBasePanel getFirstWizardPanel() {
        return new OOWizardBasePanel();
    }

    @Override
    public ConnectorFeatures getFeatures(ModulePropertyHandler propertyHandler) {
        // Only the medium role is enabled; the input and output roles, listener, scheduler and
        // remote operation are all switched off.
        ConnectorFeatures f = new ConnectorFeatures();
        f.setInputConnector(false);
        f.setMediumConnector(true);
        f.setOutputConnector(false);
        f.setListenerOption(ConnectorFeatures.NO);
        f.setRemoteConnectorSupported(false);
        f.setSchedulerOption(ConnectorFeatures.NO);
        return f;
    }

    @Override
    public String getComponentName() {
        return "OOClient";
    }


    @Override
    public boolean isShowModuleEditorInWizard() {
        // Returning false keeps the module editor out of the wizard.
        return false;
    }

}
