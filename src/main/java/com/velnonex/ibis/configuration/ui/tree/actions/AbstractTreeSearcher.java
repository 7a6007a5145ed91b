package com.velnonex.ibis.configuration.ui.tree.actions;

import com.velnonex.ibis.configuration.ui.quickfind.WildCardStringFinder;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Base class responsible to search for a given <code>searchValue</code> in a tree.
 * For searching and matching the {@link WildCardStringFinder} is used.
 */
public abstract class AbstractTreeSearcher {

	private static final IBISTracer Tracer = IBISTracer.getTracer(AbstractTreeSearcher.class);

	private final WildCardStringFinder wildCardStringFinder = new WildCardStringFinder();

	private final DefaultMutableTreeNode startNode;

	public AbstractTreeSearcher(DefaultMutableTreeNode startNode) {
		this.startNode = startNode;
	}

	/**
	 * Returns the node from which the search already started or <code>null</code>
	 * if the search has not been started yet.
	 * 
	 * @return The node where the search started or <code>null</code>
	 * if the search has not been started yet.
	 */
	public DefaultMutableTreeNode getStartNode() {
		return startNode;
	}

	/**
	 * Returns <code>true</code> if the given <code>node</code>
	 * matches the set <code>searchValue</code>.
	 * 
	 * @param node - The node to check
	 * @return <code>true</code> for a match otherwise <code>false</code>.
	 * 
	 * @see {@link #isStringMatching(String)}
	 */
	protected boolean isMatchingNode(DefaultMutableTreeNode node) {
		if (node == null) {
			return false;
		}
		// A hidden root is never reported as a match, so a search only lands on nodes the tree
		// actually shows.
		if (node.isRoot() && !getBaseTree().isRootVisible()) {
			return false;
		}
		// Matches against the text the renderer displays rather than the node's own toString, so
		// the search finds what the user sees. The node is rendered as unselected, collapsed, a
		// leaf, row 0 and without focus.
		Component comp = getBaseTree().getCellRenderer().getTreeCellRendererComponent(
				getBaseTree(), node, false, false, false, 0, false);
		String nodeAsString = null;
		if (comp instanceof JLabel) {
			nodeAsString = ((JLabel) comp).getText();
		} else if (comp instanceof AbstractButton) {
			nodeAsString = ((AbstractButton) comp).getText();
		} else if (comp instanceof JPanel) {
			JLabel label = ComponentUtils.getComponent((JPanel) comp, JLabel.class);
			if (label != null) {
				nodeAsString = label.getText();
			}
		}
		// Falls back to toString when the renderer is not a label, a button or a panel holding a
		// label, or when its text is null.
		if (nodeAsString == null) {
			nodeAsString = node.toString();
		}
		return isStringMatching(nodeAsString);
	}

	/**
	 * Checks if the given <code>value</code> matches
	 * the set <code>searchValue</code>.
	 * 
	 * @param value - The <code>String</code> to check
	 * 
	 * @return <code>true</code> for a match otherwise <code>false</code>.
	 */
	protected boolean isStringMatching(String value) {
		// Both sides are lower-cased, so matching ignores case. A null search value or null text
		// never matches.
		if (getSearchValue() != null && value != null) {
			if (Tracer.isDebugEnabled())
				Tracer.debug("isStringMatching(): [" + value + "]=[" + getSearchValue() + "]");
			return wildCardStringFinder.isStringMatching(
					value.toLowerCase(), getSearchValue().toLowerCase(), false); //$NON-NLS-1$
		}
		return false;
	}

	public abstract AbstractBaseTree<?> getBaseTree();

	public abstract String getSearchValue();

	/**
	 * Starts the actual search for the specified <code>searchValue</code>
	 * in the <code>Jtree</code>.
	 * 
	 * @return The <code>TreeNote</code> if the <code>searchValue</code> is found
	 * 			otherwise
	 * 			<code>null</code>
	 */
	public abstract DefaultMutableTreeNode findSearchValueInTree();
}
