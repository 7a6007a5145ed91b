/*
 * Chooses icons for the user tree. Nodes without an entity get the base folder icons and group
 * entities get open or closed group icons. Leaf users of type "admin" get one of four icons, set
 * by whether they are active and whether the group they are shown under is their own. The icons
 * are loaded once, when the class initializes, and shared by all renderer instances.
 */
package com.velnonex.ibis.configuration.user.trees.users;

import com.velnonex.ibis.configuration.ui.tree.BaseTreeCellRenderer;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.utils.IBISUserEntity;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;

public class UserTreeNodeRenderer extends BaseTreeCellRenderer {

	private static final long serialVersionUID = 1L;
	
	private static final ImageIcon USER_ICON = ImageServer.getInstance().getImageIcon( "16x16/colored/leaf_user_16.png");
	private static final ImageIcon USER_LOCKED_ICON = ImageServer.getInstance().getImageIcon( "16x16/colored/leaf_user_locked_16.png");
	private static final ImageIcon USER_LINKED_ICON = ImageServer.getInstance().getImageIcon( "16x16/colored/leaf_user_linked_16.png");
	private static final ImageIcon USER_LINKED_LOCKED_ICON = ImageServer.getInstance().getImageIcon( "16x16/colored/leaf_user_locked-linked_16.png"); 
	private static final ImageIcon USERGROUP_OPEN_ICON = ImageServer.getInstance().getImageIcon( "16x16/colored/leaf_usergroup_blue_16.png");
	private static final ImageIcon USERGROUP_CLOSED_ICON = ImageServer.getInstance().getImageIcon( "16x16/colored/leaf_group_closed_16.png");
	
	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value,
			boolean sel, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {
		
		super.getTreeCellRendererComponent( tree, value, sel, expanded, leaf, row, hasFocus);
		
		final UserTreeNode userTreeNode = (UserTreeNode)value;
		final IBISUserEntity userEntity = userTreeNode.getUserEntity();
		if (userEntity != null) {
			// Only leaf users of type "admin", compared case-insensitively, get a custom icon
			// here; other types keep the base renderer's icon.
			if (userTreeNode.isLeaf() && userEntity.getUserType().equalsIgnoreCase( "admin")) {
				final UserTreeNode groupTreeNode = (UserTreeNode)userTreeNode.getParent();
				ImageIcon userIcon = null;
				// Compares the user's own group with the display text of the parent it appears
				// under. A user in "Sales" shown under "Support" gets a linked icon, and the
				// locked variant if the user is inactive.
				if (userEntity.getUserGroup().equalsIgnoreCase( groupTreeNode.toString())) {
					userIcon = userEntity.isActive() ? USER_ICON : USER_LOCKED_ICON; 
				} else {
					userIcon = userEntity.isActive() ? USER_LINKED_ICON : USER_LINKED_LOCKED_ICON; 
				}
				setIcon( userIcon);
			}
			// Runs after the user branch, so a group entity always ends with a group icon.
			if (userEntity.isGroup()) {
				setIcon( expanded ? USERGROUP_OPEN_ICON : USERGROUP_CLOSED_ICON);
			}
		} else {
			setIcon( expanded ? openIcon : closedIcon);
		}
		
		return this;
	}
}
