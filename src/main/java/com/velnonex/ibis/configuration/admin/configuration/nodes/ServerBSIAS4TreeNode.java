/*
 * Defines the HSM tree node, which mixes copied ServerConfiguration settings with action entries
 * in one flat list. The list order places the clear-CRL-caches action after the CRL expiry time
 * and the certificate cache refresh after the HSM session timeout.
 */
package com.velnonex.ibis.configuration.admin.configuration.nodes;

import com.velnonex.ibis.configuration.admin.configuration.tree.ServerConfigurationTreeModel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.IBISProperty;

import java.util.ArrayList;
import java.util.List;

public class ServerBSIAS4TreeNode extends ServerConfigurationTreeNode {

   public ServerBSIAS4TreeNode(){
      super(BasePanel.getLangString("HsmHeading"));
   }
   
   @Override
   public List<IBISProperty> getProperties() {
      List<IBISProperty> properties = new ArrayList<IBISProperty>();
      addProperty(properties, ServerConfiguration.getProperty(ServerConfiguration.CRLExpiryTime).copy());
      // Action entries are added straight to the list, so unlike the addProperty entries they
      // never get the node's change listener.
      properties.add(new ServerConfigurationTreeModel.ClearCrlCachesActionProperty());
      addProperty(properties, ServerConfiguration.getProperty(ServerConfiguration.HsmSessionTimeOut).copy());
      properties.add(new ServerConfigurationTreeModel.RefreshCertificateCacheActionProperty());
      return properties;
   }
   
}
