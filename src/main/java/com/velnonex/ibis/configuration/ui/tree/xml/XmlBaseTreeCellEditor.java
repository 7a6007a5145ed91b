/*
 * DefaultTreeCellEditor subclass for the XML tree. Both constructors only pass their arguments on,
 * so editing behaves as the Swing default with the supplied renderer and an optional inner editor.
 */
package com.velnonex.ibis.configuration.ui.tree.xml;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellEditor;

/**
 * Extension of {@link DefaultTreeCellEditor}.
 */
public class XmlBaseTreeCellEditor extends DefaultTreeCellEditor {
	
	public XmlBaseTreeCellEditor(JTree tree, DefaultTreeCellRenderer renderer) {
		super(tree, renderer);
	}
	
	public XmlBaseTreeCellEditor(JTree tree, DefaultTreeCellRenderer renderer, TreeCellEditor editor) {
		super(tree, renderer, editor);
	}
}
