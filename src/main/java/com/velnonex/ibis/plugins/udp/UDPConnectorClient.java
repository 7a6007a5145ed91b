/*
 * Describes the UDP connector to the configuration side: it reports the shared plugin and
 * component names, declares what the connector can do and supplies the wizard panel that edits
 * host and port.
 */
package com.velnonex.ibis.plugins.udp;

import com.velnonex.ibis.configuration.module.plugins.AbstractConnectorPlugin;
import com.velnonex.ibis.configuration.module.plugins.ConnectorFeatures;
import com.velnonex.ibis.configuration.module.plugins.I_ConnectorPlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;

public class UDPConnectorClient extends AbstractConnectorPlugin implements
        I_ConnectorPlugin {

    @Override
    public String getPluginName() {
        return UDPConnectorConstants.PLUGIN_NAME;
    }

    /**
     * Marks the connector as output-only and usable remotely, with neither a listener nor a
     * scheduler option. The property handler is not consulted, so every module gets the same
     * features.
     */
    @Override
    public ConnectorFeatures getFeatures(ModulePropertyHandler propertyHandler) {
        ConnectorFeatures features = new ConnectorFeatures();

        features.setInputConnector(false);
        features.setMediumConnector(false);
        features.setOutputConnector(true);
        features.setRemoteConnectorSupported(true);
        features.setListenerOption(ConnectorFeatures.NO);
        features.setSchedulerOption(ConnectorFeatures.NO);

        return features;
    }

    /**
     * A new panel is created on each call, so no field state carries over between calls.
     */
    @Override
    public ModuleEditorWizardBasePanel getFirstWizardPanel() {
        return new UDPConnectorPanel();
    }

    @Override
    public String getComponentName() {
        return UDPConnectorConstants.COMPONENT_NAME;
    }

    /**
     * Returning false keeps the generic module editor out of the wizard, so host and port are
     * edited through UDPConnectorPanel.
     */
    @Override
    public boolean isShowModuleEditorInWizard() {
        return false;
    }

}
