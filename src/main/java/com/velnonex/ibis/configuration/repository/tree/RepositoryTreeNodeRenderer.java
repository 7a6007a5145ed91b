/*
 * Renders repository nodes in a JTree. After the base renderer sets its defaults, the icon is
 * chosen by node type and expanded state. Root, group, user and global nodes are drawn bold, while
 * directories and attics use plain text. When versioning is licensed, user and group labels also
 * show the active tag name.
 */
package com.velnonex.ibis.configuration.repository.tree;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.tree.BaseTreeCellRenderer;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.versioning.ServerTaglists;
import com.velnonex.ibis.configuration.versioning.TagList;

import java.awt.Component;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JTree;

/**
 * Custom node rendering for JTrees...
 */
public class RepositoryTreeNodeRenderer extends BaseTreeCellRenderer
{
	@Override
	public Component getTreeCellRendererComponent(final JTree tree, final Object value, final boolean sel,
			final boolean expanded, final boolean leaf, final int row, final boolean focus)
	{
		// Must run first because it sets the text and font that the branches below adjust.
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, focus);

		if (value instanceof RepositoryTreeNode)
		{
			final RepositoryTreeNode repositoryTreeNode = (RepositoryTreeNode) value;

			if (repositoryTreeNode instanceof DirectoryTreeNode)
			{
				setIcon(ImageServer.getInstance().getImageIcon(expanded ? "16x16/colored/folder_neutral_open_16.png" : "16x16/colored/folder_neutral_closed_16.png"));
				// Because this one component is returned for every row, each type sets its style
				// explicitly so a bold row does not carry over.
				setFontStyle(Font.PLAIN);
			}
			else if (repositoryTreeNode instanceof RootTreeNode)
			{
				setIcon(ImageServer.getInstance().getImageIcon(expanded ? "16x16/colored/leaf_supergroup_folder_open_16.png" : "16x16/colored/leaf_supergroup_folder_closed_16.png"));
				setFontStyle(Font.BOLD);
			}
			else if (repositoryTreeNode instanceof GroupTreeNode)
			{
				setIcon(ImageServer.getInstance().getImageIcon(expanded ? "16x16/colored/leaf_group_folder_open_16.png" : "16x16/colored/leaf_group_folder_closed_16.png"));
				setFontStyle(Font.BOLD);
			}
			else if (repositoryTreeNode instanceof UserTreeNode)
			{
				setIcon(ImageServer.getInstance().getImageIcon(expanded ? "16x16/colored/leaf_user_folder_open_16.png" : "16x16/colored/leaf_user_folder_closed_16.png"));
				setFontStyle(Font.BOLD);
			}
			else if (repositoryTreeNode instanceof GlobalTreeNode)
			{
				setIcon(ImageServer.getInstance().getImageIcon(expanded ? "16x16/colored/leaf_global_folder_open_16.png" : "16x16/colored/leaf_global_folder_closed_16.png"));
				setFontStyle(Font.BOLD);
			}
			else if (repositoryTreeNode instanceof AtticTreeNode)
			{
				setIcon(ImageServer.getInstance().getImageIcon(expanded ? "16x16/colored/folder_attic_open_16.png" : "16x16/colored/folder_attic_closed_16.png"));
				setFontStyle(Font.PLAIN);
			}
		}
		
		if((value instanceof UserTreeNode) || (value instanceof GroupTreeNode))
		{
			if(CurrentUser.hasVersioningLicensed())
			{
				// The tag list is looked up by the node's display name; a group "X" with active
				// tag "T" shows as "X [T]".
				final TagList tagList = ServerTaglists.getInstance().getTaglist(value.toString());
				if(tagList != null)
				{
					if (tagList.isActiveTagNameSet())
					{
						String t = getText(); 
						setText(t + " [" + tagList.getActiveTagName() + "]");
					}
				}
			}
		}

		return this;
	}
	
	private void setFontStyle(final int fontStyle)
	{
		final Font font = getFont();
		// A new font is derived only when the style differs, which avoids creating fonts on every
		// repaint.
		if (font != null && font.getStyle() != fontStyle)
		{
			setFont(font.deriveFont(fontStyle));
		}
	}
	
	@Override
	public void setIcon(Icon icon)
	{
		super.setIcon(icon);
		// The disabled icon is set to the same icon, so a disabled tree still shows the coloured
		// icons.
		setDisabledIcon(icon);
	}
}
