/*
 * Defines the workflow engine alarm tree node from one copy of the alarm map. It holds nine
 * settings in three groups: queue size, failures and transactions, each with a limit and a period.
 * Each applyMapSetting call adds the default when the key is missing and lists the entry. The call
 * returns the entry, which then takes its group head's display name as category.
 */
package com.velnonex.ibis.configuration.admin.configuration.nodes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.util.ArrayList;
import java.util.List;

public class ServerISAlarmTreeNode extends ServerConfigurationTreeNode {

   public ServerISAlarmTreeNode(){
      super(BasePanel.getLangString("ServerConfigurationNodeAlarmingIS"));
   }
   
   @Override
   public List<IBISProperty> getProperties() {
      List<IBISProperty> props = new ArrayList<IBISProperty>();
      // One map copy is shared by all nine calls, so entries added for missing keys collect in the
      // same map.
      final MapProperty map = ServerConfiguration.getProperty(ServerConfiguration.AlarmWFEngine).copy();
      applyMapSetting(map, props, ServerConfiguration.AlarmWFQueueSize).setCategory(ServerConfiguration.AlarmWFQueueSize.getDisplayName());
      // Example: the queue size limit is placed under the queue size display name, so the three
      // queue entries form one category.
      applyMapSetting(map, props, ServerConfiguration.AlarmWFQueueSizeLimit).setCategory(ServerConfiguration.AlarmWFQueueSize.getDisplayName());
      applyMapSetting(map, props, ServerConfiguration.AlarmWFQueueSizePeriod).setCategory(ServerConfiguration.AlarmWFQueueSize.getDisplayName());
      applyMapSetting(map, props, ServerConfiguration.AlarmWFFailures).setCategory(ServerConfiguration.AlarmWFFailures.getDisplayName());
      applyMapSetting(map, props, ServerConfiguration.AlarmWFFailuresLimit).setCategory(ServerConfiguration.AlarmWFFailures.getDisplayName());
      applyMapSetting(map, props, ServerConfiguration.AlarmWFFailuresPeriod).setCategory(ServerConfiguration.AlarmWFFailures.getDisplayName());
      applyMapSetting(map, props, ServerConfiguration.AlarmWFTransactions).setCategory(ServerConfiguration.AlarmWFTransactions.getDisplayName());
      applyMapSetting(map, props, ServerConfiguration.AlarmWFTransactionsLimit).setCategory(ServerConfiguration.AlarmWFTransactions.getDisplayName());
      applyMapSetting(map, props, ServerConfiguration.AlarmWFTransactionsPeriod).setCategory(ServerConfiguration.AlarmWFTransactions.getDisplayName());
      return props;
   }
   
   @Override
   public int getViewRepresentation() {
      // Returning 1 marks this node as a folder, so a category parent keeps the categories set
      // here instead of overwriting them with this node's label.
      return 1;
   }

}
