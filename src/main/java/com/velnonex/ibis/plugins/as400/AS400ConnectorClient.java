/*
 * Describes the AS/400 connector to the configuration client: its display name, wizard entry
 * panel, component name and the roles it supports. getFeatures allows medium and output use but
 * not input, and supports remote connectors. A listener is never offered, and a scheduler is
 * optional only when the module is neither an input nor a medium connector.
 */
package com.velnonex.ibis.plugins.as400;

import com.velnonex.ibis.configuration.module.plugins.AbstractConnectorPlugin;
import com.velnonex.ibis.configuration.module.plugins.ConnectorFeatures;
import com.velnonex.ibis.configuration.module.plugins.I_ConnectorPlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;

public class AS400ConnectorClient extends AbstractConnectorPlugin implements I_ConnectorPlugin {
    
    public String getPluginName() {
        return "AS/400 Connector";
    }
    
    public ModuleEditorWizardBasePanel getFirstWizardPanel() {    
        return new AS400ConnectorPanel();
    }
    
    public ConnectorFeatures getFeatures(ModulePropertyHandler propertyHandler) {

        ConnectorFeatures f = new ConnectorFeatures();

        f.setInputConnector(false);
        f.setMediumConnector(true);
        f.setOutputConnector(true);

        f.setRemoteConnectorSupported(true);

        // The input and medium branches set the same options, and both turn off listener and
        // scheduler.
        if (propertyHandler.isInputConnector()) {
            f.setListenerOption(ConnectorFeatures.NO);
            f.setSchedulerOption(ConnectorFeatures.NO);
        } else if (propertyHandler.isMediumConnector()) {
            f.setListenerOption(ConnectorFeatures.NO);
            f.setSchedulerOption(ConnectorFeatures.NO);
        } else {
            f.setListenerOption(ConnectorFeatures.NO);
            f.setSchedulerOption(ConnectorFeatures.OPTIONAL);
        }

        return f;
    }
    
    public String getComponentName() {
        return "AS400Client";
    }
    
    /**
     * Returning false keeps the generic module editor out of the wizard, so configuration goes
     * through the panel from getFirstWizardPanel.
     */
    public boolean isShowModuleEditorInWizard() {
        return false;
    }
}
