/*
 * Lists read-only server facts: version, name, root, operating system, processors, JDK details,
 * XMX, library path and XML parser versions. All are read from the server information map.
 * Although it extends the category node, it overrides getProperties and does not gather children.
 * getViewRepresentation returns 0, overriding the parent's 1, so a category parent stamps these
 * entries with this node's label.
 */
package com.velnonex.ibis.configuration.admin.configuration.nodes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.util.ArrayList;
import java.util.List;

public class ServerInformationTreeNode extends ServerConfigurationCategoryTreeNode {

   public ServerInformationTreeNode(){
      super(BasePanel.getLangString("ServerConfigurationNodeServerInformation"));
   }
   
   @Override
   public List<IBISProperty> getProperties() {
      List<IBISProperty> props = new ArrayList<IBISProperty>();
      // No copy() is taken here, unlike most other nodes, so the setEditable call at the end acts
      // on the object getProperty returns.
      MapProperty serverInfoMap = ServerConfiguration.getProperty(ServerConfiguration.ServerInformationDefault);
      // Entries are added directly, so they get no change listener, and a missing key adds a null
      // entry that a category parent later skips.
      props.add(serverInfoMap.get(ServerConfiguration.ServerVersionDefault));
      props.add(serverInfoMap.get(ServerConfiguration.ServerNameDefault));
      props.add(serverInfoMap.get(ServerConfiguration.ServerIbisRootDefault));
      props.add(serverInfoMap.get(ServerConfiguration.ServerOSName));
      props.add(serverInfoMap.get(ServerConfiguration.ServerOSArch));
      props.add(serverInfoMap.get(ServerConfiguration.ServerOSVersion));
      props.add(serverInfoMap.get(ServerConfiguration.ServerProcessors));
      props.add(serverInfoMap.get(ServerConfiguration.ServerJDKName));
      props.add(serverInfoMap.get(ServerConfiguration.ServerJDKVersion));
      props.add(serverInfoMap.get(ServerConfiguration.ServerJDKSpec));
      props.add(serverInfoMap.get(ServerConfiguration.ServerJDKVendor));
      props.add(serverInfoMap.get(ServerConfiguration.ServerJDKLocale));
      props.add(serverInfoMap.get(ServerConfiguration.ServerJDKTimezone));
      props.add(serverInfoMap.get(ServerConfiguration.ServerJDKCharset));
      props.add(serverInfoMap.get(ServerConfiguration.ServerXMX));
      props.add(serverInfoMap.get(ServerConfiguration.ServerLibraryPath));
      // XML stuff:
      props.add(serverInfoMap.get(ServerConfiguration.ServerXMLSaxDriver));
      props.add(serverInfoMap.get(ServerConfiguration.ServerXMLParserVersion));
      props.add(serverInfoMap.get(ServerConfiguration.ServerXMLProcessorVersion));
      
      // Marks the shared server information map as read-only after it has been read.
      serverInfoMap.setEditable(false);
      
      // Order in the list follows the add calls, with the XML parser and processor entries last.
      return props;
   }
   
   @Override
   public int getViewRepresentation() {
      // Overrides the folder value 1 from ServerConfigurationCategoryTreeNode, so this node is
      // treated as flat.
      return 0;
   }


}
