/*
 * Registers the RosettaNet HTTPS connector as a plugin: it supplies the plugin and component
 * names, starts the configuration wizard at the dispatcher page, and reports which connector
 * features apply. Features are computed on each call from the property handler, so the same plugin
 * reports a mandatory listener when configured as input and an optional scheduler when configured
 * as output.
 */
package com.velnonex.ibis.plugins.rosettanet;

import com.velnonex.ibis.configuration.module.plugins.AbstractConnectorPlugin;
import com.velnonex.ibis.configuration.module.plugins.ConnectorFeatures;
import com.velnonex.ibis.configuration.module.plugins.I_ConnectorPlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;

public class RosettaNetConnectorClient extends AbstractConnectorPlugin
    implements I_ConnectorPlugin
{

  @Override
  public String getPluginName()
  {
    return "RosettaNet HTTPS Connector";
  }

  @Override
  public ModuleEditorWizardBasePanel getFirstWizardPanel()
  {
    return new RosettaNetDispatcherPanel();
  }

  @Override
  public ConnectorFeatures getFeatures( ModulePropertyHandler propertyHandler ) {
      // A fresh object per call keeps the answer tied to the handler passed in rather than to an
      // earlier configuration.
      ConnectorFeatures f = new ConnectorFeatures();
      
      // Connector can be input & output connector. So check
      // settings of propertyHandler, and return different values
      // according to its settings
      
      f.setInputConnector( true );
      f.setOutputConnector( true );
      f.setMediumConnector( false );

      // Input is tested before output; a handler that reports neither gets only the three base
      // flags set, leaving remote, listener and scheduler options at the ConnectorFeatures
      // defaults.
      if( propertyHandler.isInputConnector()) {
          f.setRemoteConnectorSupported( false );
          f.setListenerOption( ConnectorFeatures.MANDATORY );
          f.setSchedulerOption( ConnectorFeatures.NO );
      }
      else if( propertyHandler.isOutputConnector()) {
          f.setRemoteConnectorSupported( false );
          f.setListenerOption( ConnectorFeatures.NO );
          f.setSchedulerOption( ConnectorFeatures.OPTIONAL );
      }
      
      return f;
  }
  
    
    @Override
    public String getComponentName() {
        return "RosettaNetClient";
    }

    @Override
    public boolean isShowModuleEditorInWizard()
    {
      // Returning false keeps the wizard to its own pages without showing the module editor.
      return false;
    }

}
