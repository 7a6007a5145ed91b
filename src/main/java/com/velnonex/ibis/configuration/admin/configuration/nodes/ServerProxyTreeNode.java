/*
 * Builds the proxy settings page from copies of the server's proxy configuration entries. The
 * set-proxy switch comes first, followed by seven host, port, exception and credential entries in
 * a fixed order. Each of those seven starts editable only if the switch was on when the list was
 * built. A listener on the switch copy then keeps their editability in step with later changes.
 * Each call creates new copies and attaches a new listener.
 */
package com.velnonex.ibis.configuration.admin.configuration.nodes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.IBISProperty;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public class ServerProxyTreeNode extends ServerConfigurationTreeNode
{

	public ServerProxyTreeNode()
	{
		super(BasePanel.getLangString("ServerConfigurationNodeProxy"));
	}
	
	@Override
	public List<IBISProperty> getProperties()
	{
		List<IBISProperty> props = new ArrayList<IBISProperty>();

		final IBISProperty setProxyProp = ServerConfiguration.getProperty(ServerConfiguration.SetProxy).copy();
		// The starting state is read once, here. Later changes reach the seven entries only
		// through the listener below.
		boolean setProxyEnabled = setProxyProp.booleanValue();
		addProperty(props, setProxyProp);

		// Holds only the dependent entries, so the listener toggles them without touching the
		// switch itself. It is final because the anonymous listener captures it.
		final List<IBISProperty> proxyProps = new ArrayList<IBISProperty>();
		setProperty(ServerConfiguration.getProperty(ServerConfiguration.ProxyHost).copy(), setProxyEnabled, props, proxyProps);
		setProperty(ServerConfiguration.getProperty(ServerConfiguration.ProxyPort).copy(), setProxyEnabled, props, proxyProps);
		setProperty(ServerConfiguration.getProperty(ServerConfiguration.HttpsProxyHost).copy(), setProxyEnabled, props, proxyProps);
		setProperty(ServerConfiguration.getProperty(ServerConfiguration.HttpsProxyPort).copy(), setProxyEnabled, props, proxyProps);
		setProperty(ServerConfiguration.getProperty(ServerConfiguration.ProxyExceptions).copy(), setProxyEnabled, props, proxyProps);
		setProperty(ServerConfiguration.getProperty(ServerConfiguration.ProxyUserName).copy(), setProxyEnabled, props, proxyProps);
		setProperty(ServerConfiguration.getProperty(ServerConfiguration.ProxyUserPassword).copy(), setProxyEnabled, props, proxyProps);

		// On every change event the listener rereads the switch instead of using the event's
		// value. For example, turning the switch off makes all seven entries read-only, and
		// turning it back on makes them all editable again.
		setProxyProp.addPropertyChangeListener(new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent evt)
			{
				boolean setProxyCurrentlyEnabled = setProxyProp.booleanValue();
				for (IBISProperty proxyProperty : proxyProps)
				{
					proxyProperty.setEditable(setProxyCurrentlyEnabled);
				}
			}
		});

		
		return props;
	}

	/**
	 * Sets editability before appending the entry to both the page list and the dependent list.
	 * The order of the calls above is therefore the display order.
	 */
	private void setProperty(IBISProperty property, boolean setEditable, List<IBISProperty> props, List<IBISProperty> proxyProps)
	{
		property.setEditable(setEditable);
		addProperty(props, property);
		proxyProps.add(property);
	}
	
}
