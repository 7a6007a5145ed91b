/*
 * Defines the database cache tree node, listing an action that clears database metadata caches
 * followed by a copy of the case-sensitivity setting.
 */
package com.velnonex.ibis.configuration.admin.configuration.nodes;

import com.velnonex.ibis.configuration.admin.configuration.tree.ServerConfigurationTreeModel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.IBISProperty;

import java.util.ArrayList;
import java.util.List;

public class ServerDBCacheTreeNode extends ServerConfigurationTreeNode {
   
   public ServerDBCacheTreeNode(){
      super(BasePanel.getLangString("ServerConfigurationNodeDBCache"));
   }

   @Override
   public List<IBISProperty> getProperties() {
      List<IBISProperty> props = new ArrayList<IBISProperty>();
      // The action entry is added directly, first in the list, and so gets no change listener; the
      // setting below gets one through addProperty.
      props.add(new ServerConfigurationTreeModel.ClearDBMetaDataCachesActionProperty());
      addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.ServerDBCaseSensitivityEnabled).copy());
      return props;
   }
   
}
