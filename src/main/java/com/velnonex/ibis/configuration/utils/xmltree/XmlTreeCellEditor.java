/*
 * Tree cell editor that keeps its own JTextField, so callers can reach the field that does the
 * editing and can cancel a pending delayed start of editing.
 */
package com.velnonex.ibis.configuration.utils.xmltree;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Cell editor of the {@link XmlTree}: a text field that edits the node's text in place, started
 * like in every tree by a slow second click; the timer for that start can be stopped, e.g. when a
 * popup menu opens.
 */
public class XmlTreeCellEditor extends DefaultTreeCellEditor {

	private final JTextField textField;

	public XmlTreeCellEditor(JTree tree, DefaultTreeCellRenderer renderer) {
		this(tree, renderer, new JTextField());
	}

	/**
	 * Taking the field as a parameter lets one instance be both wrapped in the DefaultCellEditor
	 * and stored, so getTextField returns the field that actually edits.
	 */
	private XmlTreeCellEditor(JTree tree, DefaultTreeCellRenderer renderer, JTextField textField) {
		super(tree, renderer, new DefaultCellEditor(textField));
		this.textField = textField;
	}

	public JTextField getTextField() {
		return textField;
	}

	/** Stops the timer that would start editing after a click. */
	public void stopCellEditingTimer() {
		// timer is the Swing timer inherited from DefaultTreeCellEditor that delays the start of
		// editing; it is null until a delayed start has first been set up.
		if (timer != null) {
			timer.stop();
		}
	}
}
