/*
 * Lists the trace-log settings as copies: the tracing switch, level, maximum file size, backup
 * index and custom entry.
 */
package com.velnonex.ibis.configuration.admin.configuration.nodes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.IBISProperty;

import java.util.ArrayList;
import java.util.List;

public class ServerTraceLogTreeNode extends ServerConfigurationTreeNode
{

	public ServerTraceLogTreeNode()
	{
		super(BasePanel.getLangString("ServerConfigurationNodeTraceLog"));
	}
	
	@Override
	public List<IBISProperty> getProperties()
	{
		// The entries are appended in display order. None of them depends on the switch for its
		// editability.
		List<IBISProperty> props = new ArrayList<IBISProperty>();
		addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.TracingIsActive).copy());
			addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.TracingLevel).copy());
			addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.TracingMaxFileSize).copy());
			addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.TracingMaxBackupIndex).copy());
			addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.TracingCustom).copy());
		return props;
	}
}
