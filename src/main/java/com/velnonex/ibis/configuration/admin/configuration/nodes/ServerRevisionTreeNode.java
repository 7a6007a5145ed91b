/*
 * Builds the revision page from one copied revision map. Five entries are taken out of that map
 * with applyMapSetting, in the order they are displayed.
 */
package com.velnonex.ibis.configuration.admin.configuration.nodes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.util.ArrayList;
import java.util.List;

public class ServerRevisionTreeNode extends ServerConfigurationTreeNode
{

	public ServerRevisionTreeNode()
	{
		super(BasePanel.getLangString("Revision.Configuration"));
	}
	
	@Override
	public List<IBISProperty> getProperties()
	{
		List<IBISProperty> props = new ArrayList<IBISProperty>();
		
		MapProperty map = ServerConfiguration.getProperty(ServerConfiguration.RevisionDataMap).copy();
		
		// Registers the node for changes under the revision data map key before the entries are
		// taken from the copy. No other node in these files makes this call.
		addPropertyChangeListener(ServerConfiguration.RevisionDataMap);

		// Each call takes one entry from the same copied map. The resulting order is active,
		// workflow, revision notification, email, and submitter notification.
		applyMapSetting(map, props, ServerConfiguration.RevisionActive);
		applyMapSetting(map, props, ServerConfiguration.RevisionWorkflow);
		applyMapSetting(map, props, ServerConfiguration.RevisionNotifyRevision);
		applyMapSetting(map, props, ServerConfiguration.RevisionEmail);
		applyMapSetting(map, props, ServerConfiguration.RevisionNotifySubmitter);

		return props;

	}
}
