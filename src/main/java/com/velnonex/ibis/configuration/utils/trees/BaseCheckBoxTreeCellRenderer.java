/*
 * Lays out a check box on the west of a transparent panel, with a label filling the rest, and
 * exposes the check box through the renderer interface. The base rendering hands every value to a
 * plain DefaultTreeCellRenderer, so this panel only appears where a subclass returns it.
 */
package com.velnonex.ibis.configuration.utils.trees;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Tree cell renderer that shows a node as a check box followed by a label. Subclasses fill the
 * label and the check box for their nodes; any other value is rendered like in a plain tree.
 */
public class BaseCheckBoxTreeCellRenderer extends JPanel implements CheckBoxTreeCellRenderer {

	protected final JCheckBox checkBox = new JCheckBox();
	protected final JLabel label = new JLabel();
	private final DefaultTreeCellRenderer defaultRenderer = new DefaultTreeCellRenderer();

	public BaseCheckBoxTreeCellRenderer() {
		super(new BorderLayout());
		// The panel and check box stay transparent so the tree's background shows around them;
		// only the label paints its own background.
		setOpaque(false);
		checkBox.setOpaque(false);
		label.setOpaque(true);
		label.setFont(UIManager.getFont("Tree.font"));
		add(checkBox, BorderLayout.WEST);
		add(label, BorderLayout.CENTER);
	}

	@Override
	public JCheckBox getCheckBox() {
		return checkBox;
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
			boolean leaf, int row, boolean hasFocus) {
		return defaultRenderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
	}
}
