/*
 * Configuration-side counterpart of the backup connector. It names the plugin "Backup Connector"
 * and the component "BackupClient", opens the wizard with BackupConnectorPanel, and declares which
 * connector roles it supports.
 */
package com.velnonex.ibis.plugins.backup;

import com.velnonex.ibis.configuration.module.plugins.AbstractConnectorPlugin;
import com.velnonex.ibis.configuration.module.plugins.ConnectorFeatures;
import com.velnonex.ibis.configuration.module.plugins.I_ConnectorPlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;

/**
 * Client Counterpart of the Backup Connector.
 *
 */
public class BackupConnectorClient extends AbstractConnectorPlugin implements I_ConnectorPlugin
{
    
    /**
     * @see com.velnonex.ibis.configuration.module.plugins.I_ConnectorPlugin#getPluginName()
     */
    @Override
    public String getPluginName()
    {
        return "Backup Connector";
    }

    /**
     * @see com.velnonex.ibis.configuration.module.plugins.I_ConnectorPlugin#getFirstWizardPanel()
     */
    @Override
    public ModuleEditorWizardBasePanel getFirstWizardPanel()
    {
        return new BackupConnectorPanel();
    }

    /**
     * @see com.velnonex.ibis.configuration.module.plugins.I_ConnectorPlugin#getFeatures(com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler)
     */
    @Override
    public ConnectorFeatures getFeatures(ModulePropertyHandler propertyHandler)
    {
        ConnectorFeatures f = new ConnectorFeatures();
        
        // Only the input role is offered: output and medium roles are switched off and no listener
        // is allowed. Remote execution is supported.
        f.setInputConnector(true);
        f.setOutputConnector(false);
        f.setMediumConnector(false);
        f.setListenerOption(ConnectorFeatures.NO);
        f.setRemoteConnectorSupported(true);
        
        //scheduler option only in the case of an input connector.
        if (propertyHandler.isInputConnector())
          f.setSchedulerOption(ConnectorFeatures.OPTIONAL);

        // The scheduler option is set to optional only when the handler reports an input
        // connector. Otherwise the value from a new ConnectorFeatures is kept.
        return f;
    }

    /**
     * @see com.velnonex.ibis.configuration.module.plugins.I_ConnectorPlugin#getComponentName()
     */
    @Override
    public String getComponentName()
    {
        return "BackupClient";
    }

    @Override
    public boolean isShowModuleEditorInWizard()
    {
        // Returning false tells the wizard not to show the module editor for this connector.
        return false;
    }
}
