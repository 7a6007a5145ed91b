/*
 * Check-box renderer shared by the compare trees. One instance fills its inherited check box and
 * label for each row and returns itself, so every painted row reuses the same component. Leaf
 * colours come from CompareTreeNodeRenderer.getResults passed through
 * CompareResultUtil.setColorCoding.
 */
package com.velnonex.ibis.configuration.compare.tree;

import com.velnonex.ibis.configuration.compare.CompareResultUtil;
import com.velnonex.ibis.configuration.utils.trees.BaseCheckBoxTreeCellRenderer;
import com.velnonex.ibis.configuration.utils.trees.CheckBoxTreeNode;

import java.awt.Component;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.UIManager;

/**
 * Renders the check-box nodes of a compare tree as check box and label: leaves get the given icon
 * and the compare colour of their results, inner nodes a bold label and the folder icon. The root
 * and other values are rendered like in a plain tree.
 */
public class CompareCheckBoxTreeCellRenderer extends BaseCheckBoxTreeCellRenderer {

	private final Icon leafIcon;

	public CompareCheckBoxTreeCellRenderer(Icon leafIcon) {
		this.leafIcon = leafIcon;
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
			boolean leaf, int row, boolean hasFocus) {
		// These cases return the base renderer's component directly and skip every setting made
		// below.
		if (!(value instanceof CheckBoxTreeNode) || ((CheckBoxTreeNode) value).isRoot()) {
			return super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		}
		CheckBoxTreeNode node = (CheckBoxTreeNode) value;
		label.setText(String.valueOf(node.getUserObject()));
		// The check box mirrors the node's own selected state and is disabled together with the
		// tree.
		checkBox.setSelected(node.isSelected());
		checkBox.setEnabled(tree.isEnabled());
		// A null leafIcon, as CompareTypeTreeCellRenderer passes, leaves leaves without an icon.
		// Inner nodes take the look-and-feel folder icon that matches their expanded state.
		label.setIcon(leaf ? leafIcon : UIManager.getIcon(expanded ? "Tree.openIcon" : "Tree.closedIcon"));
		// The font is derived from the tree's font on each call, so a font change on the tree is
		// picked up.
		label.setFont(tree.getFont().deriveFont(leaf ? Font.PLAIN : Font.BOLD));
		if (selected) {
			label.setForeground(UIManager.getColor("Tree.selectionForeground"));
			label.setBackground(UIManager.getColor("Tree.selectionBackground"));
		} else {
			// For node types it does not know, getResults returns null, and setColorCoding then
			// decides the colour. Inner nodes and selected rows never use the compare colour.
			label.setForeground(leaf ? CompareResultUtil.setColorCoding(CompareTreeNodeRenderer.getResults(node))
					: UIManager.getColor("Tree.textForeground"));
			label.setBackground(UIManager.getColor("Tree.textBackground"));
		}
		return this;
	}
}
