/*
 * A tree model whose root is a UserTreeNode holding the "User" language string and no entity, with
 * UserTreeNode as its node class.
 */
package com.velnonex.ibis.configuration.user.trees.users;

import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTreeModel;
import com.velnonex.ibis.configuration.utils.BasePanel;

public class UsersTreeModel extends AbstractBaseTreeModel<UserTreeNode>{
	
	public UsersTreeModel() {
		super(new UserTreeNode("", BasePanel.getLangString("User"), null));
	}

	@Override
	protected Class<UserTreeNode> getNodeClass() {
		return UserTreeNode.class;
	}

}
