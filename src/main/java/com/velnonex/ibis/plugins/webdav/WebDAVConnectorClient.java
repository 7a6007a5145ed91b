/*
 * Registers a WebDAV connector plugin with the module configuration by reporting its display name,
 * component name, first wizard panel and the connector roles it supports. It allows the input,
 * medium and output roles and remote use, but never a listener. Only when the property handler
 * marks the module as an input connector is scheduling offered as optional. The module editor is
 * kept out of the wizard.
 */
package com.velnonex.ibis.plugins.webdav;

import com.velnonex.ibis.configuration.module.plugins.AbstractConnectorPlugin;
import com.velnonex.ibis.configuration.module.plugins.ConnectorFeatures;
import com.velnonex.ibis.configuration.module.plugins.I_ConnectorPlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;

public class WebDAVConnectorClient extends AbstractConnectorPlugin implements I_ConnectorPlugin {
    
    @Override
    public String getPluginName() {
        return "WebDAV Connector";
    }

    @Override
    public ConnectorFeatures getFeatures(ModulePropertyHandler propertyHandler) {
        // A new feature set is built on each call, so the scheduler option always follows the
        // handler's current input flag.
        ConnectorFeatures f = new ConnectorFeatures();
        f.setInputConnector(true);
        f.setMediumConnector(true);
        f.setOutputConnector(true);
        f.setListenerOption(ConnectorFeatures.NO);
        f.setRemoteConnectorSupported(true);
        if (propertyHandler.isInputConnector()) {
            f.setSchedulerOption(ConnectorFeatures.OPTIONAL);
        } else {
            f.setSchedulerOption(ConnectorFeatures.NO);
        }
        return f;
    }

    @Override
    public ModuleEditorWizardBasePanel getFirstWizardPanel() {
        // Each call returns a new panel, so wizard runs do not share panel state.
        return new WebDAVWizardPanel();
    }

    @Override
    public String getComponentName() {
        return "WebDAVClient";
    }

    @Override
    public boolean isShowModuleEditorInWizard() {
        return false;
    }

}
