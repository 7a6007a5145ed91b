/*
 * Builds the web-service log page. The custom-logger switch comes first, followed by the file
 * size, backup index and custom logger entries. Those three start editable only if the switch was
 * on at build time, and a listener on the switch copy keeps them in step afterwards.
 */
package com.velnonex.ibis.configuration.admin.configuration.nodes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.IBISProperty;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public class ServerWebServiceLogTreeNode extends ServerConfigurationTreeNode
{

	
	public ServerWebServiceLogTreeNode()
	{
		super(BasePanel.getLangString("ServerConfigurationNodeWebServiceLog"));
	}
	
	@Override
	public List<IBISProperty> getProperties()
	{
		List<IBISProperty> props = new ArrayList<IBISProperty>();

		final IBISProperty wsUseCustomLoggerProp = ServerConfiguration.getProperty(ServerConfiguration.WebServiceLogUseCustomLogger).copy();
		// Read once to set the starting editability. Later changes are handled only by the
		// listener below.
		final boolean wsUseCustomLogger = wsUseCustomLoggerProp.booleanValue();
		addProperty(props, wsUseCustomLoggerProp);

		// Collects only the three dependent entries, leaving out the switch. It is final so the
		// anonymous listener can capture it.
		final List<IBISProperty> wsProps = new ArrayList<IBISProperty>();
		setProperty(ServerConfiguration.getProperty(ServerConfiguration.WebServiceLogFileSizeDefault).copy(), wsUseCustomLogger, props, wsProps);
		setProperty(ServerConfiguration.getProperty(ServerConfiguration.WebServiceLogFileBackupIndexDefault).copy(), wsUseCustomLogger, props, wsProps);
		setProperty(ServerConfiguration.getProperty(ServerConfiguration.WebServiceLogCustomLogger).copy(), wsUseCustomLogger, props, wsProps);
		


		// Rereads the switch on each event instead of using the event's value. For example,
		// switching the custom logger on makes all three entries editable, and switching it off
		// makes them read-only.
		wsUseCustomLoggerProp.addPropertyChangeListener(new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent evt)
			{
				boolean wsCurrentlyEnabled = wsUseCustomLoggerProp.booleanValue();
				for (IBISProperty proxyProperty : wsProps)
				{
					proxyProperty.setEditable(wsCurrentlyEnabled);
				}
			}
		});

		
		return props;
	}

	/**
	 * Sets editability before appending the entry to the page list and to the dependent list,
	 * which the listener walks.
	 */
	private void setProperty(IBISProperty property, boolean setEditable, List<IBISProperty> props, List<IBISProperty> proxyProps)
	{
		property.setEditable(setEditable);
		addProperty(props, property);
		proxyProps.add(property);
	}
	
}
