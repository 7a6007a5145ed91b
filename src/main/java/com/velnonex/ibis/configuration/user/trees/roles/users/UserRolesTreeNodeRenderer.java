/*
 * Picks icons for the role tree. The root keeps the base renderer's folder icons, user leaves get
 * the user icon, and every other node with a role gets a role icon that turns blue when expanded.
 */
package com.velnonex.ibis.configuration.user.trees.roles.users;

import com.velnonex.ibis.configuration.ui.tree.BaseTreeCellRenderer;
import com.velnonex.ibis.configuration.user.trees.roles.RoleTreeNode;
import com.velnonex.ibis.configuration.utils.ImageServer;

import java.awt.Component;

import javax.swing.JTree;

public class UserRolesTreeNodeRenderer extends BaseTreeCellRenderer {
	
	public UserRolesTreeNodeRenderer() {
		super();
	}
	
	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value,
			boolean sel, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {
		
		// The base call sets text, colours and default icon first; the branches below only replace
		// the icon.
		super.getTreeCellRendererComponent( tree, value, sel, expanded, leaf, row, hasFocus);
		
		final RoleTreeNode node = (RoleTreeNode)value;
		if (!node.isRoot()) {
			// Nodes whose role is null keep whatever icon the base renderer chose.
			if (node.getRole() != null) {
				if (node.isLeaf() && node.isUser()) {
					setLeafIcon( ImageServer.getInstance().getImageIcon( "16x16/colored/leaf_user_16.png"));
				} else {
					setIcon( ImageServer.getInstance().getImageIcon( expanded ? "16x16/colored/leaf_userrole_blue_16.png" : "16x16/colored/leaf_userrole_16.png"));
				}
			}
		} else {
			setIcon( expanded ? openIcon : closedIcon);
		}
		
		return this;
	}
}
