/*
 * Builds the stale-data page from a copied deletion map: the retention period, an action entry
 * that clears stale data, and the automatic-deletion switch. All three are grouped under the same
 * heading that labels the node.
 */
package com.velnonex.ibis.configuration.admin.configuration.nodes;

import com.velnonex.ibis.configuration.admin.configuration.tree.ServerConfigurationTreeModel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.util.ArrayList;
import java.util.List;

public class StaleDataTreeNode extends ServerConfigurationTreeNode
{
	public StaleDataTreeNode()
	{
		super(BasePanel.getLangString("StaleDataDeletionHeading"));
	}

	@Override
	public List<IBISProperty> getProperties()
	{
		List<IBISProperty> props = new ArrayList<IBISProperty>();

		MapProperty databasePropertyMap = ServerConfiguration.getProperty(ServerConfiguration.DeleteStaleDataProperty).copy();

		// applyMapSetting returns the entry it handled, so the category can be set in the same
		// chain. The heading string is the one passed to the constructor.
		applyMapSetting(databasePropertyMap, props, ServerConfiguration.StaleDataDeletionTimePeriod)
		.setCategory(BasePanel.getLangString("StaleDataDeletionHeading"));
		// The action entry is handed over with the map like the two configuration keys. It sits
		// between them in display order.
		applyMapSetting(databasePropertyMap, props, new ServerConfigurationTreeModel.ClearStaleDataActionProperty())
		.setCategory(BasePanel.getLangString("StaleDataDeletionHeading"));
		applyMapSetting(databasePropertyMap, props, ServerConfiguration.AutomaticStaleDataDeletion)
		.setCategory(BasePanel.getLangString("StaleDataDeletionHeading"));

		return props;
	}

	/**
	 * Returns 1 in place of the inherited value. This is the only node in these files that
	 * overrides the view representation.
	 */
	@Override
	public int getViewRepresentation()
	{
		return 1;
	}
}
