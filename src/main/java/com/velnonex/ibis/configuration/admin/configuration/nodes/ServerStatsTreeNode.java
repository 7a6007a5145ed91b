/*
 * Lists two statistics-logging settings, copied from their default entries: whether logging is
 * active and the logging interval.
 */
package com.velnonex.ibis.configuration.admin.configuration.nodes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.IBISProperty;

import java.util.ArrayList;
import java.util.List;

public class ServerStatsTreeNode extends ServerConfigurationTreeNode
{

	public ServerStatsTreeNode()
	{
		super(BasePanel.getLangString("ServerConfigurationNodeStats"));
	}
	
	@Override
	public List<IBISProperty> getProperties()
	{
		// Each call returns a new list of new copies, with the active switch first and the
		// interval second.
		List<IBISProperty> props = new ArrayList<IBISProperty>();

		addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.SystemStatisticLoggingIsActiveDefault).copy());
		addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.SystemStatisticLoggingIntervalDefault).copy());
		
		return props;
	}
}
