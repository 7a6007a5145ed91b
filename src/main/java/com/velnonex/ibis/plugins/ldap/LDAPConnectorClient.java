/*
 * Describes the LDAP connector to the configuration module: its display name, its first wizard
 * panel, its component name and the fixed capability flags that decide where it can be placed in a
 * flow.
 */
package com.velnonex.ibis.plugins.ldap;

import com.velnonex.ibis.configuration.module.plugins.AbstractConnectorPlugin;
import com.velnonex.ibis.configuration.module.plugins.ConnectorFeatures;
import com.velnonex.ibis.configuration.module.plugins.I_ConnectorPlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;

public class LDAPConnectorClient extends AbstractConnectorPlugin implements
        I_ConnectorPlugin {

    @Override
    public String getPluginName() {
        return "LDAP Connector";
    }

    @Override
    public ModuleEditorWizardBasePanel getFirstWizardPanel() {
        return new LDAPConnectorPanel();
    }

    @Override
    public ConnectorFeatures getFeatures(ModulePropertyHandler propertyHandler) {
        final ConnectorFeatures f = new ConnectorFeatures();
        // Can be used as a medium or output step but never as an input step, never runs remotely,
        // has no listener mode, and may optionally be scheduled.
        f.setInputConnector(false);
        f.setMediumConnector(true);
        f.setOutputConnector(true);
        f.setRemoteConnectorSupported(false);
        f.setListenerOption(ConnectorFeatures.NO);
        f.setSchedulerOption(ConnectorFeatures.OPTIONAL);
        return f;
    }

    public String getComponentName() {
        return "LDAPClient";
    }

    public boolean isShowModuleEditorInWizard() {
        return false;
    }

}
