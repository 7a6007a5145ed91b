/*
 * Tree cell editor that edits with a plain JTextField wrapped in a DefaultCellEditor; unlike the
 * XML tree's editor, it keeps no reference to the field.
 */
package com.velnonex.ibis.configuration.utils.xsdtree;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Cell editor of the {@link XsdTree}: a text field that edits the node's text in place, started
 * like in every tree by a slow second click; the timer for that start can be stopped, e.g. when a
 * popup menu opens.
 */
public class XsdTreeCellEditor extends DefaultTreeCellEditor {

	public XsdTreeCellEditor(JTree tree, DefaultTreeCellRenderer renderer) {
		super(tree, renderer, new DefaultCellEditor(new JTextField()));
	}

	/** Stops the timer that would start editing after a click. */
	public void stopCellEditingTimer() {
		// timer is the inherited Swing timer that delays the start of editing, and it may still be
		// null.
		if (timer != null) {
			timer.stop();
		}
	}
}
