/*
 * Action that resets settings to their defaults through the tree model, either for a whole tree
 * node or for one property of that node, depending on how it was constructed.
 */
package com.velnonex.ibis.configuration.settings.actions;

import com.velnonex.ibis.configuration.settings.ClientConfigurationTreeModel;
import com.velnonex.ibis.configuration.settings.ClientConfigurationTreeNode;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.utils.property.type.IBISProperty;

import java.awt.event.ActionEvent;

public class ResetDefaultsAction extends AbstractToolsetAction {

	private final ClientConfigurationTreeNode treeNode;

	private final ClientConfigurationTreeModel model;

	private final IBISProperty property;

	public ResetDefaultsAction(String name, ClientConfigurationTreeModel model, ClientConfigurationTreeNode treeNode,
			IBISProperty property) {
		super(name);
		this.model = model;
		this.treeNode = treeNode;
		this.property = property;
	}

	@Override
	public boolean canPerform() {
		// Disabled when there is no node or the node only carries information, so perform never
		// runs against those.
		return super.canPerform() && treeNode != null && !treeNode.isInformationNode();
	}

	@Override
	public void perform(ActionEvent event) {
		// A null property means the whole node is reset rather than a single entry.
		if (property == null) {
			model.setDefaults(treeNode);
		} else {
			model.setDefaults(treeNode, property);
		}
	}

}
