/*
 * Tree model of check-box nodes for authorisation rights, rooted at the factory's shared node for
 * the right "RightsForRole"; the model, not a per-node flag, decides leaf versus folder.
 */
package com.velnonex.ibis.configuration.user.trees.authorization;

import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTreeModel;
import com.velnonex.ibis.configuration.utils.trees.CheckBoxTreeNode;

/**
 * The tree model for authorizations
 *
 *
 */
public class AuthorisationTreeModel extends AbstractBaseTreeModel<CheckBoxTreeNode> {

	public AuthorisationTreeModel() {
		super(AuthorisationTreeNodeFactory.getInstance("RightsForRole"));
		setAsksAllowsChildren(false); // model will decide about leafs / folders
	}

	@Override
	protected Class<CheckBoxTreeNode> getNodeClass() {
		return CheckBoxTreeNode.class;
	}
}
