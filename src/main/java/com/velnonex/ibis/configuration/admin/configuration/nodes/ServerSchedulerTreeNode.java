/*
 * Lists scheduler, GUI and TCP thread settings as copies. It then locks one of the two
 * privileged-workflow amount fields, depending on the selection type chosen at build time.
 */
package com.velnonex.ibis.configuration.admin.configuration.nodes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.IBISProperty;

import java.util.ArrayList;
import java.util.List;

public class ServerSchedulerTreeNode extends ServerConfigurationTreeNode
{

	public ServerSchedulerTreeNode()
	{
		super(BasePanel.getLangString("ServerConfigurationNodeScheduler"));
	}
	
	@Override
	public List<IBISProperty> getProperties()
	{
		final List<IBISProperty> props = new ArrayList<IBISProperty>();

		addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.SchedulerThreadsCountDefault).copy());
		addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.SchedulerThreadsPriority).copy());
		
		addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.PrivilegedWorkflowThreadsSelectionType).copy());
		addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.PrivilegedWorkflowThreadsPercentage).copy());
		addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.PrivilegedWorkflowThreadsAbsolute).copy());	

		addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.GUIThreadsCountDefault).copy());
		addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.GUIThreadsPriority).copy());

		addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.TCPCorePoolSize).copy());

		// Reads by position, relying on each addProperty call appending exactly one entry. Index 2
		// is the selection type, 3 the percentage and 4 the absolute value, so reordering the
		// first five additions breaks this.
		String privilegedWFType = props.get(2).getStringValue();
		// "AbsoluteValue" locks the percentage field, and "Percentage" locks the absolute field.
		// Any other value leaves both editable. With no listener, the lock reflects only the value
		// read when the list was built.
		if (privilegedWFType.equals("AbsoluteValue"))
		{
			props.get(3).setEditable(false);			
		}
		if (privilegedWFType.equals("Percentage"))
		{
			props.get(4).setEditable(false);			
		}
		
		return props;
	}
}
