/*
 * Paints each node of the system connection compare tree. Server information nodes get the closed
 * folder icon. Type nodes get a small right arrow and a foreground colour taken from their compare
 * results: red when entries exist only on the remote side, dark green when they exist only
 * locally, and blue when both sides exist but at least one entry is one-sided. In any other case
 * the colour set by the base renderer stays.
 */
package com.velnonex.ibis.configuration.compare.tree.systemconnection;

import com.velnonex.ibis.configuration.admin.configuration.nodes.ServerInformationTreeNode;
import com.velnonex.ibis.configuration.compare.CompareResult;
import com.velnonex.ibis.configuration.ui.tree.BaseTreeCellRenderer;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;

import java.awt.Color;
import java.awt.Component;
import java.util.List;

import javax.swing.JTree;
import javax.swing.UIManager;

/**
 * Tree cell renderer for the system connection compare
 * 
 *
 */
public class SystemCompareTreeCellRenderer extends BaseTreeCellRenderer {

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value,
			boolean sel, boolean expanded, boolean leaf, int row, boolean focus) {
		// The base renderer runs first so that the icon and colour set below override its
		// defaults.
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, focus);

		if (value instanceof ServerInformationTreeNode) {
			setIcon(UIManager.getIcon("Tree.closedIcon"));
		}
		else if (value instanceof SystemConnectionTypeNode) {
			setIcon(ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_MINI_ARROW_RIGHT));
			addColorCodingForTree((SystemConnectionTreeNode) value);
			SystemConnectionTypeNode moduleGroupNode = (SystemConnectionTypeNode) value;
			moduleGroupNode.setUserObject(moduleGroupNode.getUserObject());
		}

		return this;
	}

	/**
	 * Colouring is skipped when the node has no result list; the two empty strings are the
	 * starting values that setColorCoding fills in.
	 */
	private void addColorCodingForTree(SystemConnectionTreeNode value) {
		List<CompareResult>  symbols = value.getResults();
		if(null != symbols) {
			String zeroLocal = "";
			String zeroRemote = "";
			setColorCoding(value, zeroLocal, zeroRemote);
		}

	}

	/**
	 * Each side takes the first non-null, non-empty value found, and only null sides count as
	 * missing. Example: results (a, null) and (b, b) give zeroLocal a, zeroRemote b and one
	 * one-sided entry, so the node turns blue.
	 */
	private void setColorCoding(SystemConnectionTreeNode value, String zeroLocal, String zeroRemote) {
		boolean itemInLocalOrRemote = false;
		for (CompareResult cr : value.getResults()) {
			if (zeroLocal.isEmpty())
				zeroLocal = (null != cr.getLocalResult()) ? cr.getLocalResult() : "";
			if (zeroRemote.isEmpty())
				zeroRemote = (null != cr.getRemoteResult()) ? cr.getRemoteResult() : "";
			if ((cr.getLocalResult() == null && cr.getRemoteResult() != null) || (cr.getLocalResult() != null && cr.getRemoteResult() == null)) {
				itemInLocalOrRemote = true;
			}
		}

		// remote only item
		if (zeroLocal.isEmpty() && !zeroRemote.isEmpty())
			setForeground(Color.red);
		// local only item
		else if (!zeroLocal.isEmpty() && zeroRemote.isEmpty())
			setForeground(new Color(0, 100, 0));
		else if (itemInLocalOrRemote)
			setForeground(Color.BLUE);
	}



}
