/*
 * Shows an action entry that clears the SAP metadata caches, followed by a copy of the switch that
 * enables that cache.
 */
package com.velnonex.ibis.configuration.admin.configuration.nodes;

import com.velnonex.ibis.configuration.admin.configuration.tree.ServerConfigurationTreeModel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.IBISProperty;

import java.util.ArrayList;
import java.util.List;

public class ServerSAPCacheTreeNode extends ServerConfigurationTreeNode
{

	public ServerSAPCacheTreeNode()
	{
		super(BasePanel.getLangString("ServerConfigurationNodeSAPCache"));
	}
	
	@Override
	public List<IBISProperty> getProperties()
	{
		List<IBISProperty> props = new ArrayList<IBISProperty>();

		// The action entry goes in through props.add rather than addProperty, so it skips whatever
		// addProperty applies to configuration entries. It always sits at index 0.
		props.add(new ServerConfigurationTreeModel.ClearSAPMetaDataCachesActionProperty());
		
		addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.ServerSAPMetadataCacheEnabled).copy());

		return props;
	}
}
