package com.velnonex.ibis.configuration.admin.configuration.nodes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.IBISProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Tree node for the diagram workflow settings; entries are listed in the order added.
 */
public class ServerDiagramTreeNode extends ServerConfigurationTreeNode {
   
   public ServerDiagramTreeNode(){
      super(BasePanel.getLangString("ServerConfigurationNodeDiagrams"));
   }

   @Override
   public List<IBISProperty> getProperties() {
      List<IBISProperty> properties = new ArrayList<IBISProperty>();
      // Each entry gets this node's change listener through addProperty.
      addProperty(properties, ServerConfiguration.getProperty(ServerConfiguration.ValidationWorkflow).copy());
      addProperty(properties, ServerConfiguration.getProperty(ServerConfiguration.NotifyWorkflow).copy());
      addProperty(properties, ServerConfiguration.getProperty(ServerConfiguration.TagNameGeneratorWorkflow).copy());
      addProperty(properties, ServerConfiguration.getProperty(ServerConfiguration.TagNameGeneratorWorkflow_ReadOnly).copy());
      addProperty(properties, ServerConfiguration.getProperty(ServerConfiguration.VisualizeLinkChanges).copy());
      addProperty(properties, ServerConfiguration.getProperty(ServerConfiguration.BlockCheckoutDiagramsAndModules).copy());
      return properties;
   }
   
   
   
}
