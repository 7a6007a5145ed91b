/*
 * Plain renderer of the compare trees: the base renderer draws each node, then leaves get the
 * given icon and a colour from their results. The static getResults is also used by
 * CompareCheckBoxTreeCellRenderer. A new compare node type must be added there to be coloured in
 * both kinds of tree.
 */
package com.velnonex.ibis.configuration.compare.tree;

import com.velnonex.ibis.configuration.compare.CompareResult;
import com.velnonex.ibis.configuration.compare.CompareResultUtil;
import com.velnonex.ibis.configuration.compare.tree.edi.EDICompareTreeNode;
import com.velnonex.ibis.configuration.compare.tree.keymanager.KeyManagerCompareTreeNode;
import com.velnonex.ibis.configuration.compare.tree.report.ReportCompareTreeNode;
import com.velnonex.ibis.configuration.compare.tree.schedulermanager.SchedulerManagerCompareTreeNode;
import com.velnonex.ibis.configuration.ui.tree.BaseTreeCellRenderer;

import java.awt.Component;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JTree;

/**
 * Renders the nodes of a compare tree: leaves get the given icon and the compare colour of their
 * results (remote only, local only, different).
 */
public class CompareTreeNodeRenderer extends BaseTreeCellRenderer {

	private final Icon leafIcon;

	public CompareTreeNodeRenderer(Icon leafIcon) {
		this.leafIcon = leafIcon;
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf,
			int row, boolean focus) {
		// Runs first so that text, selection colours and the default icon are set. The leaf
		// settings below then override icon and foreground.
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, focus);
		if (leaf) {
			setIcon(leafIcon);
			// The foreground is replaced even on a selected leaf, because the selection state is
			// not checked here.
			setForeground(CompareResultUtil.setColorCoding(getResults(value)));
		}
		return this;
	}

	/**
	 * The compare results a node of one of the compare trees carries, or null for any other node.
	 */
	public static List<CompareResult> getResults(Object node) {
		// Each node type is tested and cast in turn to reach its own getResults. A null node fails
		// every instanceof test and yields null.
		if (node instanceof KeyManagerCompareTreeNode) {
			return ((KeyManagerCompareTreeNode) node).getResults();
		} else if (node instanceof SchedulerManagerCompareTreeNode) {
			return ((SchedulerManagerCompareTreeNode) node).getResults();
		} else if (node instanceof ServerConfigCompareTreeNode) {
			return ((ServerConfigCompareTreeNode) node).getResults();
		} else if (node instanceof EDICompareTreeNode) {
			return ((EDICompareTreeNode) node).getResults();
		} else if (node instanceof ReportCompareTreeNode) {
			return ((ReportCompareTreeNode) node).getResults();
		}
		return null;
	}
}
