/*
 * Builds the SNMP page from a copy of the default SNMP map. It picks out the active switch,
 * version, host, port and community entries in that order.
 */
package com.velnonex.ibis.configuration.admin.configuration.nodes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.util.ArrayList;
import java.util.List;

public class ServerSNMPTreeNode extends ServerConfigurationTreeNode
{

	public ServerSNMPTreeNode()
	{
		super(BasePanel.getLangString("ServerConfigurationNodeSNMP"));
	}
	
	@Override
	public List<IBISProperty> getProperties()
	{
		List<IBISProperty> props = new ArrayList<IBISProperty>();

		// One copy is made per call, and all five entries are read from that single map instance.
		MapProperty map = ServerConfiguration.getProperty(ServerConfiguration.SNMPPropertiesDefault).copy();
		applyMapSetting(map, props, ServerConfiguration.SNMPActive);
		applyMapSetting(map, props, ServerConfiguration.SNMPVersion);
		applyMapSetting(map, props, ServerConfiguration.SNMPHost);
		applyMapSetting(map, props, ServerConfiguration.SNMPPort);
		applyMapSetting(map, props, ServerConfiguration.SNMPCommunity);
		
		return props;
	}
}
