/*
 * Permission checks for report tree nodes. A user node maps its type to a use right of the current
 * user, while folder and report nodes defer to the nearest user node above them.
 */
package com.velnonex.ibis.configuration.statistic.reporttree;

import com.velnonex.ibis.common.CurrentUser;

import javax.swing.tree.TreeNode;

public class ReportTreeUtils
{

	public static boolean canExport(final ReportTreeNode node)
	{
		// For a user node whose type matches none of the constants, no branch returns, and the
		// result is false.
		if (isUserNode(node))
		{
			ReportTreeUserNode userNode = (ReportTreeUserNode) node;
			if (userNode.isSuperGroup())
			{
				return CurrentUser.hasUseRight("reporting_export_from_supergroupdirectory");
			} else if (userNode.isGroup())
			{
				return CurrentUser.hasUseRight("reporting_export_from_groupdirectory");
			} else if (userNode.isUser())
			{
				return CurrentUser.hasUseRight("reporting_export_from_userdirectory");
			}
		} else if (isFolderNode(node))
		{
			// Example: a report under a folder under a group node resolves to the group node and
			// so needs "reporting_export_from_groupdirectory".
			return ReportTreeUtils.canExport(ReportTreeUtils.getUserNode(node));
		} else if (isReportNode(node))
		{
			return ReportTreeUtils.canExport(ReportTreeUtils.getUserNode(node));
		}
		return false;
	}

	public static boolean canEdit(final ReportTreeNode node)
	{
		if (isUserNode(node))
		{
			ReportTreeUserNode userNode = (ReportTreeUserNode) node;
			if (userNode.isSuperGroup())
			{
				return CurrentUser.hasUseRight("reporting_edit_supergroupdirectory");
			} else if (userNode.isGroup())
			{
				return CurrentUser.hasUseRight("reporting_edit_groupdirectory");
			} else if (userNode.isUser())
			{
				return CurrentUser.hasUseRight("reporting_edit_userdirectory");
			}
		} else if (isFolderNode(node))
		{
			return ReportTreeUtils.canEdit(ReportTreeUtils.getUserNode(node));
		} else if (isReportNode(node))
		{
			return ReportTreeUtils.canEdit(ReportTreeUtils.getUserNode(node));
		}
		return false;
	}

	private static ReportTreeNode getUserNode(final ReportTreeNode node)
	{
		// Climbs the parents while they are report tree nodes. It returns null when the chain
		// ends, or leaves report tree nodes, without reaching a user node; callers then return
		// false because null matches none of the instanceof checks.
		if (node != null)
		{
			TreeNode parent = node.getParent();
			if (parent instanceof ReportTreeNode)
			{
				ReportTreeNode rnode = (ReportTreeNode) parent;
				if (ReportTreeUtils.isUserNode(rnode))
				{
					return rnode;
				}
				// bubble up until we find the user node...
				return ReportTreeUtils.getUserNode(rnode);
			}
		}
		return null;
	}

	public static boolean isReportNode(final ReportTreeNode node)
	{
		return (node instanceof ReportTreeReportNode);
	}

	public static boolean isSubReportNode(final ReportTreeNode node)
	{
		// The node must be non-null; the result is true only when the direct parent is a report
		// node.
		return (node.getParent() instanceof ReportTreeReportNode);
	}

	public static boolean isFolderNode(final ReportTreeNode node)
	{
		return (node instanceof ReportTreeFolderNode);
	}

	public static boolean isUserNode(final ReportTreeNode node)
	{
		return (node instanceof ReportTreeUserNode);
	}
}
