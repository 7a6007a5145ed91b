/*
 * Builds the user-defined columns page from a copy of the default column map. It shows ten
 * entries: five under SystemLog keys and five under QueueManager keys.
 */
package com.velnonex.ibis.configuration.admin.configuration.nodes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.util.ArrayList;
import java.util.List;

public class ServerUserDefinedColumnsTreeNode extends ServerConfigurationTreeNode
{

	public ServerUserDefinedColumnsTreeNode()
	{
		super(BasePanel.getLangString("ServerConfigurationNodeUserDefinedColumns"));
	}
	
	@Override
	public List<IBISProperty> getProperties()
	{
		List<IBISProperty> props = new ArrayList<IBISProperty>();
		
		MapProperty userDefProperties = ServerConfiguration.getProperty(ServerConfiguration.UserDefColumnsPropertiesDefault).copy();
		
		// Passes the entry object, looked up by its literal key, rather than a key constant. Each
		// key must exist in the copied map. The display order runs SystemLog1 to SystemLog5, then
		// QueueManager1 to QueueManager5.
		applyMapSetting(userDefProperties, props, userDefProperties.get("SystemLog1"));
		applyMapSetting(userDefProperties, props, userDefProperties.get("SystemLog2"));
		applyMapSetting(userDefProperties, props, userDefProperties.get("SystemLog3"));
		applyMapSetting(userDefProperties, props, userDefProperties.get("SystemLog4"));
		applyMapSetting(userDefProperties, props, userDefProperties.get("SystemLog5"));
		applyMapSetting(userDefProperties, props, userDefProperties.get("QueueManager1"));
		applyMapSetting(userDefProperties, props, userDefProperties.get("QueueManager2"));
		applyMapSetting(userDefProperties, props, userDefProperties.get("QueueManager3"));
		applyMapSetting(userDefProperties, props, userDefProperties.get("QueueManager4"));
		applyMapSetting(userDefProperties, props, userDefProperties.get("QueueManager5"));

		return props;
	}
}
