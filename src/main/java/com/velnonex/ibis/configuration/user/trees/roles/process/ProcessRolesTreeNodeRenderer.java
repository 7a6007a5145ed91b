/*
 * Draws process-role tree cells: the base renderer first prepares the cell, then this class picks
 * an icon according to the kind of node.
 */
package com.velnonex.ibis.configuration.user.trees.roles.process;

import com.velnonex.ibis.configuration.ui.tree.BaseTreeCellRenderer;
import com.velnonex.ibis.configuration.user.trees.roles.RoleTreeNode;
import com.velnonex.ibis.configuration.utils.ImageServer;

import java.awt.Component;

import javax.swing.JTree;

public class ProcessRolesTreeNodeRenderer extends BaseTreeCellRenderer
{
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf,
			int row, boolean focus)
	{
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, focus);

		RoleTreeNode node = (RoleTreeNode) value;
		// The root shows the open or closed icon depending on whether it is expanded. Other nodes
		// that have a role get the user icon when they are user leaves and the process-role icon
		// otherwise.
		if (!node.isRoot())
		{
			if (node.getRole() != null)
			{
				if (node.isLeaf() && node.isUser())
				{
					setLeafIcon(ImageServer.getInstance().getImageIcon("16x16/colored/leaf_user_16.png"));
				}
				else
				{
					setIcon(ImageServer.getInstance().getImageIcon("16x16/colored/leaf_processrole_16.png"));
				}
			}
		}
		else
		{
			setIcon(expanded ? openIcon : closedIcon);
		}

		return this;
	}
}
