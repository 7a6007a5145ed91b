/*
 * Defines the audit log tree node, labelled by a localized string, which lists copies of the audit
 * log file size and backup index settings from ServerConfiguration.
 */
package com.velnonex.ibis.configuration.admin.configuration.nodes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.IBISProperty;

import java.util.ArrayList;
import java.util.List;

public class ServerAuditLogTreeNode extends ServerConfigurationTreeNode {

   public ServerAuditLogTreeNode(){
      super(BasePanel.getLangString("ServerConfigurationNodeAuditLog"));
   }
   
   @Override
   public List<IBISProperty> getProperties() {
      List<IBISProperty> props = new ArrayList<IBISProperty>();
      // Both entries go through addProperty, which attaches the node's change listener when one
      // has been set.
      addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.AuditLogFileSizeDefault).copy());
      addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.AuditLogFileBackupIndexDefault).copy());
      return props;
   }

}
