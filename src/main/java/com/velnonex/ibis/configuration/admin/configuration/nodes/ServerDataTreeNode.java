/*
 * Builds the general server data tree node as one flat list of copied ServerConfiguration
 * settings. Besides those settings it adds a toolset maintenance-mode switch, the server XMX entry
 * and a schema pool clear action. The switch is a BooleanProperty seeded from the server
 * maintenance mode setting. Its listener pushes each new value into every entry of the node
 * maintenance mode map copy that is also in the list. Most entries pass through addProperty and
 * get the node's change listener, while the XMX entry and the action are added directly.
 */
package com.velnonex.ibis.configuration.admin.configuration.nodes;

import com.velnonex.ibis.configuration.admin.configuration.tree.ServerConfigurationTreeModel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.util.ArrayList;
import java.util.List;

public class ServerDataTreeNode extends ServerConfigurationTreeNode{

   public ServerDataTreeNode(){
      super(BasePanel.getLangString("ServerConfigurationNodeServerData"));
   }
   
   @Override
   public List<IBISProperty> getProperties() {
      List<IBISProperty> props = new ArrayList<IBISProperty>();
      // Declared final so the listener lambda below can capture it and update this same list
      // entry.
      final MapProperty nodeMaintenanceModeProp = ServerConfiguration.getProperty(ServerConfiguration.NodeMaintenanceModeMap).copy();
      IBISProperty serverMaintenanceModeProp = ServerConfiguration.getProperty(ServerConfiguration.ServerMaintenanceMode).copy();
      // The switch reuses the display name and description of the server maintenance mode setting
      // but has its own name, "Toolset Cluster MM".
      IBISProperty toolsetMaintenanceModeProp = new BooleanProperty("Toolset Cluster MM", Boolean.valueOf(serverMaintenanceModeProp.booleanValue()), serverMaintenanceModeProp.getDisplayName(), 
            serverMaintenanceModeProp.getShortDescription());
      // when the toolset cluster mm-property changes, all values of the node maintenance mode map
      // are set to the new value
      toolsetMaintenanceModeProp.addPropertyChangeListener(evt -> {
          IBISProperty changedToolsetMMProperty = (IBISProperty)evt.getSource();
          boolean newToolsetMMValue = changedToolsetMMProperty.booleanValue();
          // create copy and set ClusterMM to new value
          MapProperty localPropMap = ServerConfiguration.getProperty(ServerConfiguration.NodeMaintenanceModeMap).copy();
          for (IBISProperty _property : localPropMap.getPropertyArray()) {
             // Example: entries nodeA=false and nodeB=true both become true when the switch is
             // turned on.
             _property.setValue(newToolsetMMValue);
          }
          // update existing map with value
          nodeMaintenanceModeProp.setProperties(localPropMap);
      }); // lambda PropertyChangeListener
      
      // With exactly one node entry the map is marked non-editable, but the switch's listener can
      // still change its value.
      if (nodeMaintenanceModeProp.size() == 1) {
         nodeMaintenanceModeProp.setEditable(false);
      }
      // addProperty also attaches the node's own change listener, alongside the lambda already
      // registered.
      addProperty(props, toolsetMaintenanceModeProp);
      addProperty(props, nodeMaintenanceModeProp);
      addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.ExecuteQueuedProcesses).copy());
      addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.MaintenanceSystemHD).copy());
      addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.ServerForceContainerShutdown).copy());
      addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.ServerIDDefault).copy());
      addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.ServerNameDefault).copy());
      addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.ServerExternalInterfacePwd).copy());
      // Added directly, so the XMX entry gets no node change listener.
      props.add(updateServerXmX());
      addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.ServerWorkflowMemoryDefault).copy());
      addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.MaxNumberTmpMessagesDefault).copy());
      addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.ServerStatusServletActive).copy());
      addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.SchemaPoolSize).copy());
      // The schema pool clear action follows the pool size setting and gets no listener.
      props.add(new ServerConfigurationTreeModel.ClearSchemaPoolActionProperty());
      addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.ServerTasksMultitenancy).copy());
      addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.ServerMasterPwd).copy());
      addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.IgnoreUninitializedXpathVariable).copy());
      addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.FALLBACK_TO_INSECURE_TRUST_MANAGER).copy());
      addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.FALLBACK_TO_INSECURE_HOSTNAME_VERIFICATION).copy());
      addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.SupportedTLSVersionInMail).copy());
      addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.JschTypesMap).copy());

      return props;
   }
   
   /**
    * Takes the XMX entry from the server information map, calls copy() on it and gives the result
    * the display name "AdminServerXMX2"; the same entry appears in ServerInformationTreeNode under
    * its own name.
    */
   private IBISProperty updateServerXmX(){
      MapProperty serverInfoMap = ServerConfiguration.getProperty(ServerConfiguration.ServerInformationDefault);
      IBISProperty serverXmX = serverInfoMap.get(ServerConfiguration.ServerXMX).copy();
      serverXmX.setDisplayName("AdminServerXMX2");
      return serverXmX;
   }
   
}
