/*
 * Builds the alarm-system page from a copied alarm map: the check interval, the disk mode and its
 * two limits, and the memory switch and its limit. The disk mode chosen at build time decides
 * which disk limit can be edited.
 */
package com.velnonex.ibis.configuration.admin.configuration.nodes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.util.ArrayList;
import java.util.List;

public class ServerSystemAlarmTreeNode extends ServerConfigurationTreeNode
{

	public ServerSystemAlarmTreeNode()
	{
		super(BasePanel.getLangString("ServerConfigurationNodeAlarmingSystem"));
	}
	
	@Override
	public List<IBISProperty> getProperties()
	{
		List<IBISProperty> props = new ArrayList<IBISProperty>();
		
		MapProperty map = ServerConfiguration.getProperty(ServerConfiguration.AlarmSystem).copy();
		applyMapSetting(map, props, ServerConfiguration.AlarmSystemInterval);

		applyMapSetting(map, props, ServerConfiguration.AlarmSystemHD);
		applyMapSetting(map, props, ServerConfiguration.AlarmSystemHDLimit);
		applyMapSetting(map, props, ServerConfiguration.AlarmSystemHDLimitInBytes);
		applyMapSetting(map, props, ServerConfiguration.AlarmSystemMemory);
		applyMapSetting(map, props, ServerConfiguration.AlarmSystemMemoryLimit);
		
		
		// The mode is read from the map, but the locks are applied by position. This assumes each
		// call appends one entry: index 2 is the disk limit and index 3 the limit in bytes.
		String alarmSystemHD = map.get(ServerConfiguration.AlarmSystemHD).getStringValue();	
		// "nonMonitoring" locks both limits. "Percentage" locks only index 3, and "SizeInBytes"
		// locks only index 2. The memory limit is never locked here.
		if (alarmSystemHD.equals("nonMonitoring") || alarmSystemHD.equals("Percentage"))
		{
			props.get(3).setEditable(false);			
		}
		if (alarmSystemHD.equals("nonMonitoring") || alarmSystemHD.equals("SizeInBytes"))
		{
			props.get(2).setEditable(false);			
		}
		
		return props;
	}
}
